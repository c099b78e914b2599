/*
 * Drives the launcher into the feed screen Rss96354 and checks what it lists, refreshes, opens and
 * shares, against an HttpServer that serves whatever XML the field feed holds when each request
 * arrives. The screen only starts RssService, which Robolectric records rather than runs, so
 * runService hands the recorded intent to a new service on the test thread. That call performs the
 * fetch. Each test then swaps feed, triggers refresh through the toolbar menu and polls the list
 * with waitFor, which keeps idling the main looper so posted UI updates run.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The feed screen Rss96354 and its content screen, started from the launcher, with the feed
 * served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    private HttpServer server;
    private String link;
    /**
     * Written by the test thread and read on the server's handler thread, so volatile makes each
     * new feed visible to the next request.
     */
    private volatile String feed;

    @Before
    public void serveFeed() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        link = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/rss.xml", exchange -> {
            // The body is read per request, so assigning feed changes the next fetch; the length
            // sent is the UTF-8 byte count, not the character count.
            final byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The feed is in place before the preference that points the app at the server is written.
        feed = feed("A", "B", "C");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("rss96354_feed_url", link + "rss.xml").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * With titles A, B, C: A and B get links link+"A" and link+"B", while C gets an empty link and
     * guid c. All items share one pubDate and a body of "<p>title body</p>".
     */
    private String feed(String... titles) {
        final StringBuilder xml = new StringBuilder("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>T</title>");
        for (String title : titles) {
            // C (C2 once renamed) and D have no link; C is known by its guid.
            xml.append("<item><title>").append(title).append("</title><link>").append(title.compareTo("C") < 0 ? link + title : "")
                    .append(title.startsWith("C") ? "</link><guid>c</guid>" : "</link>").append("<pubDate>Mon, 06 Jan 2020 10:00:00 GMT</pubDate><content:encoded><![CDATA[<p>")
                    .append(title).append(" body</p>]]></content:encoded></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    /**
     * Tries up to 250 times, 20 ms apart (about 5 s). Each round runs the main looper's due tasks
     * and lets other threads progress. The final assert fails the test if the condition never
     * held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the RssService the screen started. */
    private static void runService(Activity activity) {
        final Intent intent = shadowOf(activity).getNextStartedService();
        assertNotNull(intent);
        // onHandleIntent is called directly, so the download and parse finish before this returns
        // and only main-looper work remains.
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
    }

    private static Intent nextStarted(Activity activity) {
        // Idling first lets a click's posted work reach startActivity before the recorded intent
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Taps the feed screen in the launcher and waits for the feed's items. */
    private Rss96354 startFeedScreen() throws InterruptedException {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) launcher.findViewById(R.id.list);
        // The row is found by class name in activity_000_classes. getChildAt takes a child index,
        // so this relies on the list showing its rows from the first one.
        final int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Rss96354.class.getName());
        list.performItemClick(list.getChildAt(position), position, position);
        // The intent the launcher recorded is replayed into a new Rss96354, since Robolectric does
        // not start it.
        final Rss96354 screen = Robolectric.buildActivity(Rss96354.class, nextStarted(launcher)).setup().get();
        runService(screen);
        waitFor(() -> titles(screen).size() == 3);
        return screen;
    }

    /**
     * Reads only rows attached as RecyclerView children, in child order, so rows not laid out are
     * not counted.
     */
    private static List<String> titles(Activity screen) {
        final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static View page(RSSClassicContentActivity screen) {
        // Asks the adapter for the current page's item and takes its view; the cast requires the
        // adapter to hand out support Fragments.
        return ((Fragment) screen.pagerAdapter.instantiateItem(screen.viewPager, screen.viewPager.getCurrentItem())).getView();
    }

    private static String pageTitle(RSSClassicContentActivity screen) {
        return ((TextView) page(screen).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsTheFeedAndRefreshShowsANewItem() throws Exception {
        final Rss96354 screen = startFeedScreen();
        assertEquals(Arrays.asList("A", "B", "C"), titles(screen));

        // D comes first and C is renamed C2 but keeps guid c, so the list expected afterwards
        // shows C2 where C was and no separate C.
        feed = feed("D", "A", "B", "C2");
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        runService(screen);
        waitFor(() -> titles(screen).equals(Arrays.asList("D", "A", "B", "C2")));
    }

    @Test
    public void anAtomEntryWithMarkupInItsContentIsListed() throws Exception {
        final Rss96354 screen = startFeedScreen();
        feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>T</title><entry><title>E</title><link href=\"" + link
                + "E\"/><content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>E body</p></div></content></entry></feed>";
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        runService(screen);
        waitFor(() -> titles(screen).contains("E"));
    }

    @Test
    public void tapOpensTheItemAndSwipeShowsTheNext() throws Exception {
        final Rss96354 list = startFeedScreen();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        final RSSClassicContentActivity screen =
                Robolectric.buildActivity(RSSClassicContentActivity.class, nextStarted(list)).setup().get();
        waitFor(() -> screen.pagerAdapter.getCount() == 3 && screen.viewPager.getCurrentItem() == 1);

        assertEquals("B", pageTitle(screen));
        final String date = ((TextView) page(screen).findViewById(R.id.date)).getText().toString();
        // The date text must come from the pubDate in 2020; the message shows the actual text if
        // not.
        assertTrue(date, date.contains("2020"));
        assertEquals("<p>B body</p>",
                shadowOf((android.webkit.WebView) page(screen).findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
        // Page B, whose item has a link, shows a refresh item; page C, whose item has none, is
        // checked below not to.
        assertNotNull(menuItem(screen, R.id.refresh));

        screen.viewPager.setCurrentItem(2);
        // Idling lets the page change reach the toolbar menu before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C", pageTitle(screen));
        assertNull(menuItem(screen, R.id.refresh));
    }

    @Test
    public void shareSendsTitleAndLink() throws Exception {
        final Rss96354 list = startFeedScreen();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.share).performClick();
        final Intent chooser = nextStarted(list);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A: " + link + "A", shared.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        final RSSClassicContentActivity screen =
                Robolectric.buildActivity(RSSClassicContentActivity.class, nextStarted(list)).setup().get();
        waitFor(() -> screen.pagerAdapter.getCount() == 3);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        // From the content screen the SEND intent is started directly, with no chooser around it.
        final Intent send = nextStarted(screen);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("B: " + link + "B", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aServerThatDoesNotAnswerLeavesTheListAndStopsTheRefresh() throws Exception {
        final Rss96354 screen = startFeedScreen();
        // With the server stopped, the refresh fetch fails to connect.
        server.stop(0);

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        runService(screen);
        // Running just the first queued task shows the refresh action view expanded; idling the
        // rest collapses it, and the list keeps A, B, C.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(menuItem(screen, R.id.refresh).isActionViewExpanded());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menuItem(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("A", "B", "C"), titles(screen));
    }
}
