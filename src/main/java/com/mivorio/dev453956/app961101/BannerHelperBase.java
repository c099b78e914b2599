package com.mivorio.dev453956.app961101;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network's banner, as AdLoader asks for it.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isBannerEnabled();

    /**
     * The banner position (index) requested from the network.
     */
    protected abstract int getBannerPosition();

    protected abstract boolean canShowOn(Activity activity, View bar);

    /**
     * Loads a banner into container; false when none was loaded.
     */
    public abstract boolean loadBanner(Activity activity, ViewGroup container, int requestBannerIndex);
}
