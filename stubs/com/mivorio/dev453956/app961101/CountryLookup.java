/*
 * Stand-in for the country lookup service (an outside network service in the app): it answers
 * with the country of the device's locale, with no network.
 */
package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
