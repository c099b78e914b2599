package com.mivorio.dev453956.app961101;

import android.app.Application;

/**
 * The app.
 */
public class MivorioApplication extends Application {
}
