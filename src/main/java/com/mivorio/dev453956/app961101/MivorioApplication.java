package com.mivorio.dev453956.app961101;

import android.app.Application;

/**
 * The app; holds whether the user is in the EU, as ConsentListener found it.
 */
public class MivorioApplication extends Application {
    private static volatile boolean euCountry;

    public static void setEuCountry(final boolean isEuCountry) {
        euCountry = isEuCountry;
    }
}
