package com.mivorio.dev453956.app961101;

/**
 * Where on a screen an ad goes.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement {
        DEFAULT
    }
}
