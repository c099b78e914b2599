package com.mivorio.dev453956.app961101;

/**
 * How an episode is played: streamed, or downloaded first and played from the file. Stored by
 * name under DEFAULT_PLAY_MODE (the ListPreference values).
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
