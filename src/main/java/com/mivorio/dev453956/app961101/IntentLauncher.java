package com.mivorio.dev453956.app961101;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run: the follow-up of AdLoader.showInterstitial.
 */
public final class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Shows an interstitial when one is due, then starts the intent.
     */
    public static void launch(final Activity activity, final Intent intent) {
        AdLoader.showInterstitial(activity, new IntentLauncher(activity, intent));
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
