/*
 * Takes a country code from a CountryLookup and decides whether it falls in the listed European
 * region. It passes that answer to the default shared preferences, the application and AdLoader,
 * then asks ConsentGate to show ads. A positive answer marks consent as required and ads as not
 * allowed, and a negative one does the reverse.
 */
package com.mivorio.dev453956.app961101;

import android.preference.PreferenceManager;

import java.util.Locale;

final class ConsentListener implements CountryLookup.EuCountryListener {
    final MivorioActivity activity;

    ConsentListener(final MivorioActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCountryCode(final String countryCode) {
        // Only two-letter codes are checked, so null, empty or longer codes count as outside the
        // region. Upper-casing with a fixed locale keeps "de" matching "DE" whatever the device
        // language.
        boolean isEu = countryCode != null && countryCode.length() == 2;
        if(isEu) {
            final String upperCode = countryCode.toUpperCase(Locale.US);
            // EU member states, the United Kingdom and the EU code itself
            isEu = "BE".equals(upperCode) || "BG".equals(upperCode) || "CZ".equals(upperCode) || "DK".equals(upperCode)
                    || "DE".equals(upperCode) || "EE".equals(upperCode) || "IE".equals(upperCode) || "GR".equals(upperCode)
                    || "ES".equals(upperCode) || "FR".equals(upperCode) || "HR".equals(upperCode) || "IT".equals(upperCode)
                    || "CY".equals(upperCode) || "LV".equals(upperCode) || "LT".equals(upperCode) || "LU".equals(upperCode)
                    || "HU".equals(upperCode) || "MT".equals(upperCode) || "NL".equals(upperCode) || "AT".equals(upperCode)
                    || "PL".equals(upperCode) || "PT".equals(upperCode) || "RO".equals(upperCode) || "SI".equals(upperCode)
                    || "SK".equals(upperCode) || "FI".equals(upperCode) || "SE".equals(upperCode)
                    || "UK".equals(upperCode) || "GB".equals(upperCode) || "EU".equals(upperCode);
        }

        // The preference and AdLoader's flags are all updated before ConsentGate calls canLoadAds.
        // apply writes the preference in the background without blocking.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("eu_country", isEu).apply();
        MivorioApplication.setEuCountry(isEu);
        AdLoader.setConsentRequired(isEu);
        AdLoader.setAdsAllowed(!isEu);
        ConsentGate.showAdsIfAllowed(activity);
    }
}
