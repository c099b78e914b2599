package com.mivorio.dev453956.app961101;

import android.app.Activity;

/**
 * One ad network's interstitial, as AdLoader asks for it.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean isInterstitialEnabled();

    protected abstract boolean isReady(Activity activity);

    protected int getLoadTimeout() {
        return Timeouts.DEFAULT;
    }

    protected abstract boolean shouldShow(Activity activity);

    protected abstract boolean isLoaded();

    /**
     * Drops a loaded interstitial, so the next one is requested afresh.
     */
    protected abstract void reset();

    /**
     * Shows the loaded interstitial and runs next when it closes.
     */
    protected void show(final Activity activity, final Runnable next) {
        next.run();
    }
}
