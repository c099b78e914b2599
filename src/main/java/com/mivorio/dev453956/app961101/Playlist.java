package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of one podcast screen, with the current track and the repeat and shuffle modes.
 * A list screen, its episode screen, its PlaylistManager and the AudioService hand the same
 * instance around; PlaylistExpander builds one and PlaylistLoader stores it as JSON.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the list moves on: a press of next (MANUAL) or the end of a track. */
    public enum AdvanceReason {
        MANUAL, TRACK_COMPLETED
    }

    public enum PlaylistSource {
        MANUAL
    }

    private static final Random random = new Random();

    /** storage key, "PodcastNNNNN/podcast_playlist_..." */
    public String id;
    public String name;
    /** the list's asset folder, and the name its screens' class names contain: "PodcastNNNNN" */
    public String folder;
    public String activityName;
    /** the episode screen that shows this list */
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** what the AudioService does with this list's current track */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /** feed metadata */
    public String author;
    public String imageUrl;
    public String description;
    public String link;

    /** metadata that some managers carry over from the list they expand */
    public String sourceDir;
    public String cachePath;
    public String sourceFile;
    public String sourcePath;
    public int flags;
    public int options;
    public long lastModified;

    /** the track arrays the list was built from */
    public String[] fileNames;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an index outside the list (-1 included). */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 = no current track */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back one track; before the first, to the last one when all tracks repeat. */
    public void previous() {
        final int count = items.size();
        if (count == 0) {
            currentIndex = -1;
        }
        else if (currentIndex > 0) {
            currentIndex--;
        }
        else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? count - 1 : 0;
        }
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one, and
     * after the last the first one when all tracks repeat. At the end of a track that repeats
     * (ONE_TRACK), the list stays on it.
     */
    public void advance(AdvanceReason reason) {
        final int count = items.size();
        if (count == 0) {
            currentIndex = -1;
        }
        else if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            final int next = random.nextInt(currentIndex >= 0 ? count - 1 : count);
            currentIndex = (currentIndex >= 0 && next >= currentIndex) ? next + 1 : next;
        }
        else if (currentIndex < count - 1) {
            currentIndex++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** Same list: the same id, whichever instance holds it. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same instance. */
    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** Called by the list screens before they compare lists; nothing needs preparing. */
    public static void prepare() {
    }

    /** Whether the track arrays name a podcast feed, so that the list must be fetched (expanded). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromKey(types[i], files[i]) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel track arrays of a podcast (files, titles,
     * descriptions, types). A track whose type is "feed" is replaced by the episodes of that feed:
     * build() fetches it over HTTP and turns each RSS item with an enclosure into an AudioItem, so
     * build() must run off the main thread when the arrays hold a feed (the PlaylistManager's
     * worker). cancel() may be called from another thread; build() then stops and returns null.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 30000;

        /** the storage key, "PodcastNNNNN/podcast_playlist_...": the list's id and name */
        public String name;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String sourceDir;
        public String cachePath;
        public String sourceFile;
        public String sourcePath;
        public int flags;
        public int options;
        public long lastModified;
        public String[] fileNames;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private String id;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** For a list screen, which sets name and the modes and then adds its track arrays. */
        public PlaylistExpander(Context context) {
        }

        /** For a manager, which expands the list with this id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.fileNames = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            return this;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** The list, or null when it was cancelled or a feed could not be read. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            final Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : name;
            playlist.name = name;
            if (playlist.id != null) {
                final int slash = playlist.id.indexOf('/');
                playlist.folder = (slash >= 0) ? playlist.id.substring(0, slash) : playlist.id;
                playlist.activityName = playlist.folder;
            }
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.sourceDir = sourceDir;
            playlist.cachePath = cachePath;
            playlist.sourceFile = sourceFile;
            playlist.sourcePath = sourcePath;
            playlist.flags = flags;
            playlist.options = options;
            playlist.lastModified = lastModified;
            playlist.fileNames = fileNames;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            for (int i = 0; fileNames != null && i < fileNames.length && !isCancelled(); i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.fromKey(at(trackTypes, i), fileNames[i]);
                if (type == AudioItem.TrackType.PODCAST_FEED) {
                    try {
                        readFeed(playlist, fileNames[i]);
                    }
                    catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        if (!isCancelled()) {
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                        return null;
                    }
                }
                else {
                    playlist.items.add(new AudioItem(fileNames[i], at(titles, i), at(descriptions, i), type));
                }
            }
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        private static String at(String[] values, int index) {
            return (values != null && index < values.length) ? values[index] : null;
        }

        /** Adds the feed's items that have an enclosure; channel metadata fills what the list lacks. */
        private void readFeed(Playlist playlist, String address) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                final InputStream in = connection.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                // Without namespace processing, tags keep their prefix ("itunes:duration").
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        final String tag = parser.getName();
                        if ("item".equals(tag)) {
                            item = new AudioItem();
                            item.artist = channelAuthor;
                            item.album = channelTitle;
                        }
                        else if (item != null) {
                            if ("enclosure".equals(tag)) {
                                item.uri = parser.getAttributeValue(null, "url");
                            }
                            else if ("title".equals(tag)) {
                                item.title = parser.nextText();
                            }
                            else if ("description".equals(tag)) {
                                item.description = parser.nextText();
                            }
                            else if ("pubDate".equals(tag)) {
                                item.date = parser.nextText();
                            }
                            else if ("itunes:author".equals(tag)) {
                                item.artist = parser.nextText();
                            }
                            else if ("itunes:duration".equals(tag)) {
                                item.duration = parseDuration(parser.nextText());
                            }
                        }
                        else if ("title".equals(tag) && channelTitle == null) {
                            channelTitle = parser.nextText();
                        }
                        else if ("itunes:author".equals(tag)) {
                            channelAuthor = parser.nextText();
                            if (playlist.author == null) {
                                playlist.author = channelAuthor;
                            }
                        }
                        else if ("description".equals(tag) && playlist.description == null) {
                            playlist.description = parser.nextText();
                        }
                        else if ("link".equals(tag) && playlist.link == null) {
                            playlist.link = parser.nextText();
                        }
                        else if ("itunes:image".equals(tag) && playlist.imageUrl == null) {
                            playlist.imageUrl = parser.getAttributeValue(null, "href");
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        if (item.uri != null && item.uri.length() > 0) {
                            item.source = AudioItem.TrackType.REMOTE;
                            playlist.items.add(item);
                        }
                        item = null;
                    }
                }
                in.close();
            }
            finally {
                connection.disconnect();
            }
        }

        /** "1:02:03", "12:34" or "754" → seconds; 0 when it cannot be read. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            }
            catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files. The file
     * holds the time it was saved (timestamp), which the managers compare with their maximum age.
     * A manager may set state to CANCELLED from another thread; load() then reports nothing.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** when the loaded file was saved, in ms since the epoch */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                final InputStream in = context.openFileInput(fileName);
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(out.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            }
            catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist of the file that load() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                final Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.activityName = json.optString("activityName", null);
                p.activityClassName = json.optString("activityClassName", null);
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.author = json.optString("author", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.description = json.optString("description", null);
                p.link = json.optString("link", null);
                final JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.date = o.optString("date", null);
                    item.duration = o.optInt("duration");
                    p.items.add(item);
                }
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            }
            catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                final JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("activityName", playlist.activityName);
                o.put("activityClassName", playlist.activityClassName);
                o.put("source", playlist.source.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("description", playlist.description);
                o.put("link", playlist.link);
                o.put("currentIndex", playlist.currentIndex);
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("date", item.date);
                    jsonItem.put("duration", item.duration);
                    jsonItem.put("source", item.source.name());
                    array.put(jsonItem);
                }
                o.put("items", array);
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
            }
            catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            state = LoaderState.DONE;
        }
    }
}
