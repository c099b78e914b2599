package com.mivorio.dev453956.app961101;

/**
 * Tags of one track, as shown in the track-info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
