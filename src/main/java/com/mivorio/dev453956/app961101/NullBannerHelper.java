/*
 * Banner helper that never shows anything: it reports banners as disabled, refuses every activity,
 * and returns false from loadBanner without touching the container. Its banner position is fixed
 * at 0.
 */
package com.mivorio.dev453956.app961101;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelper extends BannerHelperBase {
    @Override
    protected boolean isBannerEnabled() {
        return false;
    }

    @Override
    protected int getBannerPosition() {
        return 0;
    }

    @Override
    protected boolean canShowOn(Activity activity, View bar) {
        return false;
    }

    @Override
    public boolean loadBanner(Activity activity, ViewGroup container, int requestBannerIndex) {
        return false;
    }
}
