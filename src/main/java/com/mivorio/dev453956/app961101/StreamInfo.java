package com.mivorio.dev453956.app961101;

/**
 * Statistics of a Shoutcast live stream (its 7.html status line), as shown in the track-info
 * dialog. The screens compare a result with {@link #empty()} by identity to tell that nothing was
 * found.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 0 = the stream is offline */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle;

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The title now playing on the stream; never null. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
