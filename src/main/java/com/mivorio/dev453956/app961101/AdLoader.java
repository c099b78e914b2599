package com.mivorio.dev453956.app961101;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' one way to ads. No ad network is built in: the helpers are the Null ones, so no
 * banner loads (its layout is hidden) and an interstitial request runs its follow-up at once.
 * Nothing loads until the consent state allows it (ConsentListener sets the flags).
 */
public final class AdLoader {
    private static final BannerHelperBase bannerHelper = new NullBannerHelper();
    private static final InterstitialHelperBase interstitialHelper = new NullInterstitialHelper();

    private static volatile boolean consentRequired = true;
    private static volatile boolean adsAllowed = false;

    private AdLoader() {
    }

    public static void setConsentRequired(final boolean required) {
        consentRequired = required;
    }

    public static void setAdsAllowed(final boolean allowed) {
        adsAllowed = allowed;
    }

    /**
     * Ads may load when no consent is needed or the user has allowed them.
     */
    public static boolean canLoadAds() {
        return !consentRequired || adsAllowed;
    }

    /**
     * Loads a banner into the screen's ad layout; the layout is hidden when none loads, also when
     * ads may not load yet.
     */
    public static void loadBanner(final Activity activity, final LinearLayout layout) {
        if (layout == null) {
            return;
        }
        final boolean loaded = canLoadAds() && bannerHelper.isBannerEnabled() && bannerHelper.canShowOn(activity, layout)
                && bannerHelper.loadBanner(activity, layout, bannerHelper.getBannerPosition());
        layout.setVisibility(loaded ? View.VISIBLE : View.GONE);
    }

    /**
     * A banner at a placement of the screen (the RSS screens); suppressAdmob keeps it out.
     */
    public static void load(final Activity activity, final LinearLayout layout,
                            final AdConfig.Placement placement, final boolean suppressAdmob) {
        if (!suppressAdmob) {
            loadBanner(activity, layout);
        }
    }

    /**
     * Shows an interstitial when one is loaded and due, then runs next (at once when none is).
     */
    public static void showInterstitial(final Activity activity, final Runnable next) {
        if (canLoadAds() && interstitialHelper.isInterstitialEnabled() && interstitialHelper.isLoaded()
                && interstitialHelper.isReady(activity) && interstitialHelper.shouldShow(activity)) {
            interstitialHelper.show(activity, next);
        } else {
            next.run();
        }
    }

    /**
     * A screen is shown again: an interstitial loaded earlier is dropped for a fresh one.
     */
    public static void refresh() {
        interstitialHelper.reset();
    }

    /**
     * The screen left the foreground: an interstitial not meant for it any more is dropped.
     */
    public static void onActivityStopped(final Activity activity) {
        if (interstitialHelper.isLoaded() && !interstitialHelper.shouldShow(activity)) {
            interstitialHelper.reset();
        }
    }
}
