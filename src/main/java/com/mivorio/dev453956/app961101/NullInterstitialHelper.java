/*
 * Interstitial helper that reports itself disabled and never ready, loaded or due to show, and
 * whose reset does nothing. Only the load timeout carries a real value, Timeouts.DEFAULT.
 */
package com.mivorio.dev453956.app961101;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean isInterstitialEnabled() {
        return false;
    }

    @Override
    protected boolean isReady(Activity activity) {
        return false;
    }

    @Override
    protected int getLoadTimeout() {
        return Timeouts.DEFAULT;
    }

    @Override
    protected boolean shouldShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected void reset() {
    }
}
