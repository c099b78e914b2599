/*
 * Runs the same checks against eight playlist manager services, each described by a Manager row
 * that holds its podcast name, service class and static accessors. A local HTTP server on the
 * fixed port 8961 serves a two-episode RSS feed for any podcast path, or 404 while feedMissing is
 * set. A LocalBroadcastManager receiver records every manager broadcast as NAME or NAME:STATUS.
 * handle runs one intent through a fresh service instance and returns what it broadcast. The tests
 * compare those lists for EXPAND, LOAD, SAVE and CANCEL requests, and check the playlist each
 * manager holds afterwards.
 */
package com.mivorio.dev453956.app961101;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The eight playlist managers, each through its own intents, with each podcast's track arrays,
 * whose feed (R.string.PodcastNNNNN_feed_url) is served on 127.0.0.1:8961.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The package prefix used to build every action, broadcast and extra name below.
     */
    private static final String P = "com.mivorio.dev453956.app961101.";

    /** A manager and the static helpers its screens call. */
    private static final class Manager {
        final String podcast;
        final Class<? extends IntentService> type;
        /**
         * set and get reach each manager's static playlist, whose accessor names differ from class
         * to class. loading reports whether the manager is still busy, and the error test checks
         * it.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Predicate<ContextWrapper> loading;

        Manager(String podcast, Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get, Predicate<ContextWrapper> loading) {
            this.podcast = podcast;
            this.type = type;
            this.set = set;
            this.get = get;
            this.loading = loading;
        }
    }

    /**
     * Every test iterates this table. The podcast name is used in action names, in the feed path
     * and in the track-array resource names that expand looks up.
     */
    private static final Manager[] MANAGERS = {
        new Manager("Podcast36996", Podcast36996_PlaylistManager.class, Podcast36996_PlaylistManager::setPlaylist, Podcast36996_PlaylistManager::getPlaylist, Podcast36996_PlaylistManager::isLoading),
        new Manager("Podcast36997", Podcast36997_PlaylistManager.class, Podcast36997_PlaylistManager::setCurrentPlaylist, Podcast36997_PlaylistManager::getCurrentPlaylist, Podcast36997_PlaylistManager::isLoading),
        new Manager("Podcast36998", Podcast36998_PlaylistManager.class, Podcast36998_PlaylistManager::setCurrentPlaylist, Podcast36998_PlaylistManager::getCurrentPlaylist, Podcast36998_PlaylistManager::isLoadingOrExpanding),
        new Manager("Podcast36999", Podcast36999_PlaylistManager.class, Podcast36999_PlaylistManager::setCurrentPlaylist, Podcast36999_PlaylistManager::getCurrentPlaylist, Podcast36999_PlaylistManager::isLoadingOrExpanding),
        new Manager("Podcast37000", Podcast37000_PlaylistManager.class, Podcast37000_PlaylistManager::setLoadedPlaylist, Podcast37000_PlaylistManager::getLoadedPlaylist, Podcast37000_PlaylistManager::isLoading),
        new Manager("Podcast37001", Podcast37001_PlaylistManager.class, Podcast37001_PlaylistManager::setCurrentPlaylist, Podcast37001_PlaylistManager::getCurrentPlaylist, Podcast37001_PlaylistManager::isLoading),
        new Manager("Podcast37002", Podcast37002_PlaylistManager.class, Podcast37002_PlaylistManager::setCurrentPlaylist, Podcast37002_PlaylistManager::getCurrentPlaylist, Podcast37002_PlaylistManager::isLoadingOrExpanding),
        new Manager("Podcast37003", Podcast37003_PlaylistManager.class, Podcast37003_PlaylistManager::setSharedPlaylist, Podcast37003_PlaylistManager::getSharedPlaylist, Podcast37003_PlaylistManager::isLoading),
    };

    private final Application context = RuntimeEnvironment.getApplication();
    /** The managers' broadcasts, as "NAME" or "NAME:STATUS". */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Created in serveFeedsAndListen and stopped after each test, so each test binds the port
     * anew.
     */
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean feedMissing;

    @Before
    public void serveFeedsAndListen() throws Exception {
        // The port is fixed by the arrays; another run on this machine may hold it for a moment.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8961), 0);
            }
            catch (BindException e) {
                // Gives up at i == 150, rethrowing the BindException. That is 151 attempts with
                // 150 sleeps of 200 ms between them, about 30 seconds.
                if (i == 150) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // Every path reaches this handler, so each podcast's feed URL gets a reply naming that
        // podcast.
        server.createContext("/", exchange -> {
            // "/PodcastNNNNN/feed.xml": two episodes named after the podcast.
            final String podcast = exchange.getRequestURI().getPath().split("/")[1];
            final byte[] body = ("<rss version=\"2.0\"><channel><title>" + podcast + "</title>"
                    + "<item><title>" + podcast + " ep 2</title><enclosure url=\"http://127.0.0.1:8961/ep2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>" + podcast + " ep 1</title><enclosure url=\"http://127.0.0.1:8961/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            // For a missing feed the reply is 404 with length -1, which the JDK server treats as
            // having no body. That is why nothing is written below in that case.
            exchange.sendResponseHeaders(feedMissing ? 404 : 200, feedMissing ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!feedMissing) {
                    out.write(body);
                }
            }
        });
        server.start();

        // One filter holds all five broadcast names of every manager. A broadcast sent under
        // another podcast's action is therefore recorded too and shows up in the comparison.
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + m.podcast + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                // Keeps the text after the last dot. For example,
                // "...Podcast36996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS
                // "STALE" is stored as "PLAYLIST_NOT_LOADED:STALE".
                final String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                broadcasts.add(status == null ? name : name + ":" + status);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // stop(0) frees the fixed port at once for the next test's bind.
        server.stop(0);
    }

    private static Intent intent(Manager m, String action, String fileName) {
        // Actions carry the podcast name (for example
        // "...Podcast36996.PlaylistManager.action.LOAD"), while extras share one PlaylistManager
        // prefix. The intent names the manager class explicitly.
        return new Intent(P + m.podcast + ".PlaylistManager.action." + action, null, RuntimeEnvironment.getApplication(), m.type)
                .putExtra(P + "PlaylistManager.extra.FILENAME", fileName);
    }

    private Intent expand(Manager m) {
        // EXPAND always targets PodcastNNNNN_playlist.json and asks for a save afterwards, so the
        // test expects PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        final Intent intent = intent(m, "EXPAND", m.podcast + "_playlist.json").putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Each pair maps an extra to a resource array. For example, {"TITLES", "titles"} puts the
        // id of PodcastNNNNN_track_titles into ..._TITLES_RES_ID. getIdentifier gives 0 when no
        // such array exists.
        for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            intent.putExtra(P + "PlaylistManager.extra." + array[0] + "_RES_ID",
                    context.getResources().getIdentifier(m.podcast + "_track_" + array[1], "array", context.getPackageName()));
        }
        return intent;
    }

    private static Intent load(Manager m, String fileName, long maxAgeMillis) {
        // The tests pass 86400000 ms, one day, as the age limit, or 0 right after a fresh save.
        return intent(m, "LOAD", fileName).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** Handles the intent in a new manager instance, as the service does, and returns its broadcasts. */
    private List<String> handle(Class<? extends IntentService> type, Intent intent) {
        // Cleared first so the result holds only this intent's broadcasts. A copy is returned
        // because the field is reused by the next call.
        broadcasts.clear();
        // Runs onHandleIntent for a new instance on the test thread. Anything the test reads
        // afterwards comes through the manager's static accessors.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        // Local broadcasts are delivered through the main looper, so idling it delivers them
        // before the copy is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(broadcasts);
    }

    /** The list a screen hands its manager before EXPAND: the key only, no tracks yet. */
    private Playlist skeleton(Manager m) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The test later expects this same string as the expanded playlist's id.
        expander.name = m.podcast + "/podcast_playlist_961101_453956";
        return expander.build();
    }

    private static List<String> titles(Playlist playlist) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPodcast() throws Exception {
        for (Manager m : MANAGERS) {
            final String file = m.podcast + "_playlist.json";
            final List<String> episodes = asList(m.podcast + " ep 2", m.podcast + " ep 1");
            // The skeleton gives EXPAND the key to expand.
            m.set.accept(skeleton(m));
            assertEquals(m.podcast, asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(m.type, expand(m)));
            assertEquals(m.podcast, episodes, titles(m.get.get()));
            assertEquals(m.podcast + "/podcast_playlist_961101_453956", m.get.get().id);

            // Clearing the playlist means only the following LOAD can bring the two titles back.
            m.set.accept(null);
            assertEquals(m.podcast, asList("PLAYLIST_LOADED"), handle(m.type, load(m, file, 86400000L)));
            assertEquals(m.podcast, episodes, titles(m.get.get()));

            // SAVE writes the manager's current list, here with its second episode current.
            m.get.get().setCurrentIndex(1);
            assertEquals(m.podcast, asList("PLAYLIST_SAVED"), handle(m.type, intent(m, "SAVE", file)));
            m.set.accept(null);
            // Reloads what SAVE wrote. The current item "ep 1" shows the saved index 1 came back.
            handle(m.type, load(m, file, 0));
            assertEquals(m.podcast, m.podcast + " ep 1", m.get.get().getCurrentItem().title);

            // A file that was never written reports NOT_FOUND.
            assertEquals(m.podcast, asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(m.type, load(m, "none.json", 86400000L)));
            final File saved = context.getFileStreamPath(file);
            final String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            final long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
            // Moves only the first "timestamp" field back two days. 2 × 86400000 = 172800000 ms is
            // older than the one-day limit, so LOAD reports STALE.
            Files.write(saved.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
            assertEquals(m.podcast, asList("PLAYLIST_NOT_LOADED:STALE"), handle(m.type, load(m, file, 86400000L)));
        }
    }

    @Test
    public void aFeedThatIsNotThereIsOneErrorAndTheScreenMayLoadAgain() {
        // JUnit makes a new instance for each test, so this flag affects only this test.
        feedMissing = true;
        for (Manager m : MANAGERS) {
            m.set.accept(skeleton(m));
            // A failed expansion gives a single ERROR broadcast and no save. loading being false
            // afterwards means the screen may ask again.
            assertEquals(m.podcast, asList("ERROR:ERROR_EXPANDING"), handle(m.type, expand(m)));
            assertFalse(m.podcast, m.loading.test(context));
            // NOT_FOUND shows the failed expansion wrote no playlist file.
            assertEquals(m.podcast, asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(m.type, load(m, m.podcast + "_playlist.json", 86400000L)));
        }
    }

    @Test
    public void aCancelStopsOnlyTheRequestUnderWay() {
        for (Manager m : MANAGERS) {
            final String file = m.podcast + "_playlist.json";
            m.set.accept(skeleton(m));
            // SAVE first, so the LOAD below has a file to read.
            handle(m.type, intent(m, "SAVE", file));
            // Created but not yet handled: the LOAD intent stays with the controller until
            // handleIntent.
            final IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(m.type, load(m, file, 0)).create();
            // The worker waits, so the service's state is what the cancel itself left.
            final ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper"));
            worker.pause();
            // While the worker is paused, only what the manager does inside onStartCommand takes
            // effect. Start id 1 is passed for the CANCEL intent.
            manager.get().onStartCommand(intent(m, "CANCEL", null), 0, 1);
            // The service keeps running, so requests queued behind the cancel are still handled.
            assertFalse(m.podcast, shadowOf(manager.get()).isStoppedBySelf());
            worker.unPause();
            broadcasts.clear();
            // No request was under way when the cancel came, so the LOAD handled here must still
            // load and broadcast PLAYLIST_LOADED.
            manager.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(m.podcast, asList("PLAYLIST_LOADED"), broadcasts);
        }
    }
}
