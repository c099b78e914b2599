package com.mivorio.dev453956.app961101;

/**
 * Ad load timeouts, in milliseconds.
 */
public final class Timeouts {
    public static final int DEFAULT = 5000;

    private Timeouts() {
    }
}
