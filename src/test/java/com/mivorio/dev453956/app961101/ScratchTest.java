package com.mivorio.dev453956.app961101;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void fetch() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rss.xml", ex -> {
            byte[] b = ("<rss><channel><title>C</title><item><title>A</title><link>http://x/a</link><pubDate>Mon, 06 Jan 2020 10:00:00 GMT</pubDate><content:encoded><![CDATA[<p>hi</p>]]></content:encoded></item>"
                + "<item><title>B</title><link>http://x/b</link></item></channel></rss>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rss.xml";
        Context ctx = RuntimeEnvironment.getApplication();
        ContentValues v = new ContentValues(); v.put("title", url); v.put("link", url);
        Uri u = ctx.getContentResolver().insert(FeedContract.Channels.CONTENT_URI, v);
        Uri u2 = ctx.getContentResolver().insert(FeedContract.Channels.CONTENT_URI, v);
        assertEquals(u, u2);
        final String[] got = new String[2];
        BroadcastReceiver r = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { got[0] = i.getAction(); } };
        IntentFilter f = new IntentFilter("com.mivorio.dev453956.app961101.intent.action.FEED_PROCESSED"); f.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.registerReceiver(r, f);
        Intent i = new Intent(ctx, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", ContentUris.parseId(u));
        RssService s = Robolectric.buildIntentService(RssService.class, i).create().get();
        s.onHandleIntent(i); s.onHandleIntent(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(got[0]);
        Cursor c = ctx.getContentResolver().query(FeedContract.Items.CONTENT_URI, null, "channel_id = ?", new String[]{"" + ContentUris.parseId(u)}, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("A", c.getString(c.getColumnIndex("title")));
        assertEquals("<p>hi</p>", c.getString(c.getColumnIndex("content")));
        System.out.println(DateParser.timeAgo(DateParser.parse(c.getString(c.getColumnIndex("pubdate"))), new java.util.Date()));
        System.out.println(DateParser.parse(DateParser.now()));
        server.stop(0);
    }
}
