package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the country lookup service (an outside network service in the app). It answers
 * with the country of the device's locale, on the main thread, with no network.
 */
public final class CountryLookup {
    public interface EuCountryListener {
        void onCountryCode(String countryCode);
    }

    private CountryLookup() {
    }

    public static void lookup(final Context context, final EuCountryListener listener) {
        final String countryCode = context.getResources().getConfiguration().locale.getCountry();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCountryCode(countryCode);
            }
        });
    }
}
