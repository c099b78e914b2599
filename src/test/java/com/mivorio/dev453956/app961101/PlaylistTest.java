/*
 * Tests Playlist's expander and loader against a local HTTP server on a free port that serves one
 * RSS feed. The expander turns parallel track arrays into a playlist, replacing each "feed" entry
 * with that feed's audio episodes. The loader saves a playlist as a JSON file in app storage, then
 * reads it back along with the time it was saved.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Two audio episodes surround an item with no enclosure, which the test expects dropped. The
     * duration 1:02:03 should read as 3600 + 120 + 3 = 3723 seconds, and the CDATA description
     * should keep its markup as text.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\""
            + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
            + "<item><title>Ep 2</title><description>Second</description><pubDate>Tue, 02 Jan 2018 10:00:00 GMT</pubDate>"
            + "<itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://127.0.0.1/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title><description>No audio</description></item>"
            + "<item><title>Ep 1</title><description><![CDATA[<b>First</b>]]></description><pubDate>Mon, 01 Jan 2018 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private HttpServer server;
    private String base;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base records it for the track URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /feed.xml is served. Other paths, such as missing.xml, get the server's 404.
        server.createContext("/feed.xml", exchange -> {
            final byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Entries ending in ".xml" are typed "feed" and the rest "remote". The title and description
     * arrays always hold two entries, so callers pass exactly two files.
     */
    private Playlist.PlaylistExpander expander(String... files) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Podcast36996/podcast_playlist_test";
        final String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = files[i].endsWith(".xml") ? "feed" : "remote";
        }
        // addTracks returns the expander itself, so the caller can chain build().
        return expander.addTracks(files, new String[] {"Intro", "The feed"}, new String[] {"Welcome", ""}, types);
    }

    @Test
    public void expanderListsTracksAndTheFeedsEpisodes() {
        // An intro and a feed give three items: Intro, Ep 2, Ep 1, with the item that has no audio
        // left out.
        final Playlist playlist = expander(base + "intro.mp3", base + "feed.xml").build();

        assertEquals("Podcast36996/podcast_playlist_test", playlist.id);
        // activityName is the part of the name before the slash.
        assertEquals("Podcast36996", playlist.activityName);
        assertEquals(3, playlist.size());
        assertEquals("Intro", playlist.getItem(0).title);
        assertEquals(base + "intro.mp3", playlist.getUri(0));
        final AudioItem second = playlist.getItem(1);
        assertEquals("Ep 2", second.title);
        assertEquals("Second", second.description);
        assertEquals("Tue, 02 Jan 2018 10:00:00 GMT", second.date);
        assertEquals("http://127.0.0.1/ep2.mp3", second.uri);
        assertEquals(3723, second.duration);
        assertTrue(second.isRemote());
        assertEquals("<b>First</b>", playlist.getItem(2).description);
        assertEquals("http://127.0.0.1/ep1.mp3", playlist.getUri(2));
    }

    @Test
    public void unreadableFeedGivesNoPlaylist() {
        // One unreadable feed makes build return null rather than a partial list.
        assertNull(expander(base + "intro.mp3", base + "missing.xml").build());
    }

    @Test
    public void loaderSavesAndLoadsAndTellsTheFilesAge() throws Exception {
        final Playlist playlist = expander(base + "intro.mp3", base + "outro.mp3").build();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The file stores the current index 1 and the repeat mode along with the tracks.
        new Playlist.PlaylistLoader(playlist).save(context, "Test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load reads the file and its timestamp; readPlaylist then builds the list from what load
        // read.
        loader.load(context, "Test_playlist.json");
        final Playlist loaded = loader.readPlaylist(context);
        assertEquals(playlist.id, loaded.id);
        assertEquals(2, loaded.size());
        assertEquals("Welcome", loaded.getItem(0).description);
        assertEquals(base + "outro.mp3", loaded.getCurrentItem().uri);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The timestamp is the save time, within the last minute.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

        // A file saved two days ago is older than the managers' one-day limit.
        final File file = context.getFileStreamPath("Test_playlist.json");
        final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        final long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Moves the first "timestamp" field back 2 × 86400000 ms, so its age is over one day.
        Files.write(file.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "Test_playlist.json");
        assertTrue(System.currentTimeMillis() - loader.timestamp > 86400000L);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        // With no such file, load throws FileNotFoundException.
        new Playlist.PlaylistLoader().load(context, "None_playlist.json");
    }
}
