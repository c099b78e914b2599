package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * What a podcast's screens have around them in a test, as the system would give it: the podcast's
 * feed and episodes served on 127.0.0.1:8961 (the address its track arrays name), the audio and
 * cache services handed to whoever binds them, and the services the app starts run (pump()).
 * Every episode plays for LENGTH ms. close() closes the screens opened by start() and undoes it all.
 */
final class PodcastRig implements AutoCloseable {
    static final String P = "com.mivorio.dev453956.app961101.";
    static final int LENGTH = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final String podcast;
    /** The feed's items; a test may add one before a refresh. */
    volatile int episodes = 2;
    /** While set, episode files trickle out slowly (a download to cancel). */
    volatile boolean slow;
    /** While set, the date the feed gives episode 1. */
    volatile String date;
    final AudioService audio;
    final AudioCacheService cache;
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;
    private final HttpServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private FileDownloader downloader;
    private int startId;

    PodcastRig(final String podcast) throws Exception {
        this.podcast = podcast;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        final IBinder cacheBinder = cache.onBind(new Intent());
        final ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), cacheName, cacheBinder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START").setClass(app, AudioCacheService.class), cacheName, cacheBinder);
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // Every other bind is one to the audio service (actions START and PLAY).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        server = serve();
    }

    /** "/PodcastNNNNN/feed.xml" lists the episodes "/PodcastNNNNN/epN.mp3", newest first, a week apart from Jan 1, 2024. */
    private HttpServer serve() throws Exception {
        HttpServer http = null;
        // The port is fixed by the track arrays; another run on this machine may hold it a while.
        for (int i = 0; http == null; i++) {
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8961), 0);
            }
            catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/" + podcast + "/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("/feed.xml")) {
                    final byte[] feed = feed().getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, feed.length);
                    out.write(feed);
                }
                else {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, slow ? 8 << 20 : 1024);
                    for (int i = 0; i < (slow ? 128 : 1); i++) {
                        out.write(new byte[slow ? 64 << 10 : 1024]);
                        out.flush();
                        Thread.sleep(slow ? 50 : 0);
                    }
                }
            }
            catch (Exception e) {
                // the client went away
            }
        });
        http.start();
        return http;
    }

    private String feed() {
        final StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>" + podcast + "</title>");
        for (int i = episodes; i >= 1; i--) {
            rss.append("<item><title>Episode ").append(i).append("</title><description>About episode ").append(i)
                    .append("</description><pubDate>").append(i == 1 && date != null ? date : String.format("Mon, %02d Jan 2024 10:00:00 +0000", 7 * i - 6))
                    .append("</pubDate>")
                    .append("<enclosure url=\"").append(uri(i)).append("\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** The address of episode n. */
    String uri(final int n) {
        return "http://127.0.0.1:8961/" + podcast + "/ep" + n + ".mp3";
    }

    /** Runs posted work and the services started so far, as the system would. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            }
            else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists binds as starts too: the audio service's bind has no action.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, ++startId);
                }
            }
            else if (name.equals(FileDownloader.class.getName())) {
                // Downloads run on the downloader's own thread, as they do in the app.
                if (downloader == null) {
                    downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
                }
                downloader.onStartCommand(intent, 0, ++startId);
            }
            else {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(android.app.IntentService.class), intent).create().handleIntent();
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a screen as the system would (created, started, resumed) and runs what it started. */
    <T extends Activity> T start(final Class<T> type, final Intent intent) {
        final ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        pump();
        return screen.get();
    }

    /** Pumps until the condition holds (15 s at most). */
    void waitFor(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            pump();
        }
    }

    /** The item of a view's long-press menu with that title, after the menu was built as on a long press. */
    static MenuItem contextMenuItem(final View view, final String title) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The item of a screen's options menu (its toolbar's), as last prepared. */
    static MenuItem optionsMenuItem(final android.app.Activity activity, final int id) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks an item of a screen's options menu, as a tap on it does. */
    static void clickOptionsMenuItem(final android.app.Activity activity, final int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets that much time pass on the main looper (a playing episode plays on), then runs what it started. */
    void play(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Lets the playing episode reach its end. */
    void playToTheEnd() {
        play(LENGTH + 500);
    }

    /** Opens the screen that one last started, which must be a type, as the system would. */
    <T extends Activity> T startNext(final Activity from, final Class<T> type) {
        final Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return start(type, started);
    }

    /** Taps a row of the list and opens the screen (of that type) the list starts, as the system would. */
    <T extends Activity> T openEpisode(final Activity list, final int row, final Class<T> type) {
        row(list, row).performClick();
        return startNext(list, type);
    }

    /** Long-presses a row of the list and picks the item with that title; false when the menu lacks it. */
    boolean pickIfOffered(final Activity list, final View row, final String title) {
        final MenuItem item = contextMenuItem(row, title);
        if (item == null) {
            return false;
        }
        list.onContextItemSelected(item);
        pump();
        return true;
    }

    boolean pickIfOffered(final Activity list, final int row, final String title) {
        return pickIfOffered(list, row(list, row), title);
    }

    /** Long-presses a row of the list and picks the item with that title, which must be offered. */
    void pick(final Activity list, final int row, final String title) {
        assertTrue(title + " is offered", pickIfOffered(list, row, title));
    }

    /** The row at that position of a screen's list (R.id.recycler), as laid out. */
    static View row(final Activity list, final int row) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row);
    }

    /** The text of the view with that id in each row of a screen's list, top to bottom. */
    static List<String> rowTexts(final Activity list, final int id) {
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(text(recycler.getChildAt(i), id));
        }
        return texts;
    }

    /** The text of a screen's text view with that id. */
    static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a text view with that id inside a view. */
    static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text a screen last sent to share (ACTION_SEND). */
    static String sharedText(final Activity activity) {
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Override
    public void close() {
        // Closed screens leave no receivers on the (process-wide) local broadcast manager.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        server.stop(0);
        audioController.destroy();
        cacheController.destroy();
        if (downloader != null) {
            downloader.onDestroy();
        }
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap(podcast + "_cache.dat", null);
        ShadowPausedAsyncTask.reset();
    }
}
