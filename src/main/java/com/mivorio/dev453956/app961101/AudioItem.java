package com.mivorio.dev453956.app961101;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One episode or stream of a playlist. The uri is where it is played from and also the key of
 * its entry in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, as named in the R.array.PodcastNNNNN_track_types arrays: "asset" (a file
     * in the APK's assets, under the playlist's folder), "file" (a file on the device), "remote"
     * (an episode on a server), "live" (a live stream) and "feed" (a podcast feed, which the
     * PlaylistExpander replaces with the feed's episodes).
     */
    public enum TrackType {
        ASSET("asset"), FILE("file"), REMOTE("remote"), LIVE_STREAM("live"), PODCAST_FEED("feed");

        final String key;

        TrackType(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by key; with no known key, a web address is REMOTE and anything else an ASSET. */
        static TrackType fromKey(String key, String uri) {
            if (key != null) {
                final String k = key.trim().toLowerCase(Locale.US);
                for (TrackType type : values()) {
                    if (type.key.equals(k)) {
                        return type;
                    }
                }
            }
            return uri != null && (uri.startsWith("http://") || uri.startsWith("https://")) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** publication date as the feed gives it (RFC 822 text) */
    public String date;
    /** length in seconds, 0 = unknown */
    public int duration;
    public TrackType source = TrackType.REMOTE;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder that is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isLiveStream() {
        return source.isLiveStream();
    }

    /** Played from a server: a remote episode or a live stream. */
    public boolean isRemote() {
        return source == TrackType.REMOTE || source == TrackType.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return source == TrackType.FILE;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** Same track: same address. The empty item and null match nothing. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
