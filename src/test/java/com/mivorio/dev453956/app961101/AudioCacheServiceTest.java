/*
 * Runs AudioCacheService against a local HTTP server on a free loopback port, which serves a short
 * audio body, a 404, an HTML page and a slow 8 MiB body. Robolectric does not run the services the
 * cache starts, so pump drains the application's queue of started services by hand. It hands each
 * intent to the downloader, the cache service, the loader, the saver or the updater, and idles the
 * main looper after each one. A receiver records every AudioCache broadcast in order, and the
 * helpers pick results out of that record by action and address. Each test starts from setUp's
 * bound service with INDEX active, and tearDown registers null for INDEX again.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Downloads through AudioCacheService's intents and bound methods, served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of the app's actions and extra keys; every action and extra built in this
     * class is this prefix plus a suffix.
     */
    private static final String P = "com.mivorio.dev453956.app961101.";
    /**
     * Index file made active in startCacheService; tearDown and savedIndexIsReadByANewService
     * register null for it again.
     */
    private static final String INDEX = "Podcast36996_cache.dat";
    /**
     * Body served for every /ep address; its length is sent as the content length, and the tests
     * compare cached files with these bytes.
     */
    private static final byte[] AUDIO = "ID3 episode audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; broadcast() returns the first match, so an earlier broadcast of
     * the same kind wins.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Created on the first FileDownloader start seen by pump and then reused, so its start ids
     * keep counting up in downloaderStartId.
     */
    private FileDownloader downloader;
    private int startId;
    /**
     * Start id of the last intent pump gave the downloader; cancelStopsTheRunningDownloadOnly
     * waits until the downloader's last stopSelf id equals it.
     */
    private int downloaderStartId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow response keep streaming while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        // HttpServer matches contexts by path prefix, so ep1.mp3, ep2.mp3 and ep3.mp3 all get this
        // handler and the same AUDIO bytes.
        server.createContext("/ep", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // Length 0 makes the body chunked; the 200 status and the text/html type are what
            // notFoundAndHtmlAnswersEndInError expects to end in "Unacceptable content-type.".
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 8 << 20 = 8,388,608 bytes and then writes 128 chunks of 64 << 10 = 65,536
            // bytes, the same total, with 20 ms between chunks. The download therefore lasts at
            // least about 2.5 s, which leaves time to cancel it while it runs.
            exchange.sendResponseHeaders(200, 8 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 128; i++) {
                    out.write(new byte[64 << 10]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Listens for each broadcast kind the tests look for, each built from P plus
        // "AudioCache.broadcast.".
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DELETED",
                "STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // An intent matches only if all its categories are in the filter, so broadcasts sent with
        // the default category still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: take this test's receivers off it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        if (downloader != null)
            downloader.onDestroy();
        server.stop(0);
        AudioCacheService.registerMap(INDEX, null);
    }

    /** As the screens do: start, bind, select this podcast's index file. */
    private void startCacheService() {
        // Starts the service with a START intent and start id 1, as a screen's startService would.
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
        // onBind returns a ServiceBinder whose serviceReference leads to the service, so the tests
        // call its methods directly.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(P + "AudioCache.action.START"));
        cache = (AudioCacheService) binder.serviceReference.get();
        // Selecting the index file happens before pump, so the work this starts is run before any
        // test begins.
        cache.setActiveFile(INDEX);
        pump();
    }

    /** Runs the services the cache service started, as the system would, and posted work. */
    private void pump() {
        // Idles first so that work posted to the main thread can queue its service starts before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, because handling one intent can start further services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null)
                    downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
                // Unlike the other services, the downloader keeps one instance and gets each
                // intent through onStartCommand with a growing start id.
                downloader.onStartCommand(intent, 0, ++downloaderStartId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else {
                // Any class name not matched above is run as AudioCacheUpdater.
                Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            // Idles after each intent so results posted back to the main thread arrive before the
            // next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Checks every 10 ms for up to 15 s and pumps after each failed check, since the server and
     * downloader threads post work meanwhile; on timeout it fails and lists the broadcasts
     * recorded so far.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out; broadcasts: " + broadcasts);
            Thread.sleep(10);
            pump();
        }
    }

    /** The first AudioCache broadcast of that kind for the address, or null. */
    private Intent broadcast(String action, String uri) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))
                return intent;
        return null;
    }

    /**
     * STATUS_CHANGE broadcasts carry the address in extra FILE, not in FROM_URI, so they are
     * matched on that extra.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE")
                    && uri.equals(intent.getStringExtra(P + "extra.FILE")))
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        return statuses;
    }

    private Intent action(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    private void download(String uri) throws Exception {
        // enqueueDownload must accept the address; the download then runs through pump and waitFor
        // until DOWNLOADED is broadcast.
        assertTrue(cache.enqueueDownload(uri, false));
        pump();
        waitFor(() -> broadcast("DOWNLOADED", uri) != null);
    }

    @Test
    public void downloadsAnEpisodeAndPlaysIt() throws Exception {
        String uri = base + "ep1.mp3";
        // FLAG_IMMUTABLE pending intent for the test.PLAY activity, handed over as AUTOPLAY_INTENT
        // and expected to be started once the file is in.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(action("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, ++startId);
        pump();
        waitFor(() -> broadcast("DOWNLOADED", uri) != null);

        // The statuses for the address must be exactly these three, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
        // The item's file name, resolved by getFilePath, must give the same path as getCachePath.
        assertEquals(cache.getCachePath(uri), cache.getFilePath(cache.getItem(uri).fileName));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        String uri = base + "ep1.mp3";
        download(uri);
        // A second request is still accepted, but it must broadcast ALREADY_IN_CACHE and start no
        // service.
        assertTrue(cache.enqueueDownload(uri, false));
        pump();
        assertTrue(broadcast("ALREADY_IN_CACHE", uri) != null);
        assertEquals(null, shadowOf(app).getNextStartedService());
        // no "Downloading" notification is left on
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        // Enqueued in the order slow, ep3 and ep2, so slow runs first while the other two wait.
        String slow = base + "slow.mp3", queued = base + "ep3.mp3", next = base + "ep2.mp3";
        cache.enqueueDownload(slow, false);
        cache.enqueueDownload(queued, false);
        cache.enqueueDownload(next, false);
        pump();
        // Waits until slow is running, so its cancel hits a running download while the ep3 cancel
        // hits a queued one.
        waitFor(() -> cache.getStatus(slow) == CacheState.DOWNLOADING);
        cache.cancelDownload(queued);
        cache.cancelDownload(slow);
        pump();
        // ep2, queued behind both, must still complete after the two cancels.
        waitFor(() -> broadcast("DOWNLOADED", next) != null);
        // the downloader has handled every request, the two cancels included
        waitFor(() -> shadowOf(downloader).getStopSelfId() == downloaderStartId);

        // The running download must be reported as cancelled exactly once, and its partial file
        // must be gone.
        assertEquals(1, broadcasts.stream().filter(i -> i.getAction().endsWith(".CANCELLED")
                && slow.equals(i.getStringExtra(P + "extra.FROM_URI"))).count());
        assertEquals(CacheState.CANCELLED, cache.getStatus(slow));
        assertFalse(cache.isCached(slow));
        assertFalse(new File(cache.getCachePath(slow)).exists());
        assertEquals(CacheState.CANCELLED, cache.getStatus(queued));
        assertFalse(new File(cache.getCachePath(queued)).exists());
        assertTrue(broadcast("CANCELLED", queued) != null);
        assertTrue(new File(cache.getCachePath(next)).exists());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInError() throws Exception {
        for (String uri : new String[]{base + "missing.mp3", base + "page.mp3"}) {
            // Each address goes through a DOWNLOAD intent; the loop waits for its ERROR broadcast
            // before checking its state.
            cache.onStartCommand(action("DOWNLOAD", uri), 0, ++startId);
            pump();
            waitFor(() -> broadcast("ERROR", uri) != null);
            assertEquals(CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
        }
        // The 404 message must contain the status code, and the HTML answer must give this exact
        // message.
        assertTrue(broadcast("ERROR", base + "missing.mp3").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals("Unacceptable content-type.", broadcast("ERROR", base + "page.mp3").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aFailedDownloadOfAnIndexSwitchedAwayStillEndsTheNotification() throws Exception {
        // Second index name, made active while a download queued under INDEX is still waiting.
        String other = "Podcast36997_cache.dat";
        // Enqueues under INDEX and switches the active file before pump runs anything, so the
        // failing download ends after the switch.
        assertTrue(cache.enqueueDownload(base + "missing.mp3", false));
        cache.setActiveFile(other);
        pump();
        try {
            waitFor(() -> shadowOf(cache).isForegroundStopped());
        } finally {
            // Registers null for the other index even when waitFor fails, so later tests do not
            // see it.
            AudioCacheService.registerMap(other, null);
        }
    }

    @Test
    public void deletesTheDownloadedFile() throws Exception {
        String uri = base + "ep1.mp3";
        download(uri);
        String path = cache.getCachePath(uri);
        // waitFor pumps after its first failed check, which runs the work that this DELETE intent
        // starts.
        cache.onStartCommand(action("DELETE", uri), 0, ++startId);
        waitFor(() -> broadcast("DELETED", uri) != null);

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // After deletion the item goes back to READY rather than being removed.
        assertEquals(CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void savedIndexIsReadByANewService() throws Exception {
        String uri = base + "ep1.mp3";
        download(uri);
        // Saving the index goes through the saver service, which pump runs.
        AudioCacheService.requestSave(app, null);
        pump();
        assertTrue(broadcasts.stream().anyMatch(i -> i.getAction().endsWith(".SAVED")));

        // The first service is destroyed, INDEX is registered as null again and the record is
        // cleared, so the checks below can only pass on what the new service sets up when it
        // starts.
        controller.destroy();
        pump();
        AudioCacheService.registerMap(INDEX, null);
        broadcasts.clear();
        startCacheService();

        assertTrue(broadcasts.stream().anyMatch(i -> i.getAction().endsWith(".LOADED")));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(new File(cache.getCachePath(uri)).exists());
    }
}
