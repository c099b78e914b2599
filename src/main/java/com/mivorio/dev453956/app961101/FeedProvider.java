/*
 * Keeps RSS channels and items in an SQLite database and serves them by content Uri. Each entry
 * point first maps the Uri to a table through the matcher, and a Uri ending in a number also
 * narrows the selection to that _id. insert updates the first row matching a key built from the
 * values, and inserts only when no row matches. Writes notify observers of the Uri they were
 * given, and query registers its cursor on that Uri, so a loader on it reloads after a change.
 */
package com.mivorio.dev453956.app961101;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite store behind FeedContract. Inserting a channel whose link is known updates that row and
 * returns its Uri; an item is likewise matched by its channel and link, or without a link by its
 * guid, else its title. Items come newest first: RssService writes a feed's items from last to
 * first.
 */
public class FeedProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;

    /**
     * Unmatched Uris give NO_MATCH; "#" matches only a numeric segment, so ".../items/7" is
     * ITEM_ID and ".../items/abc" matches nothing.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        MATCHER.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, "items", ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, "items/#", ITEM_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 2) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT DEFAULT '',"
                        + " summary TEXT, description TEXT, content TEXT, link TEXT DEFAULT '', media_link TEXT,"
                        + " pubdate TEXT, _data TEXT, thumb TEXT, channel_id INTEGER, last_update TEXT)");
                // A fresh database gets version 1's layout and then the version-2 step, so new and
                // upgraded installs end with the same columns, guid included.
                onUpgrade(db, 1, 2);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Version 2 keeps an item's guid, which tells apart items that have no link.
                db.execSQL("ALTER TABLE items ADD COLUMN guid TEXT");
            }
        };
        // The database is not opened here; the helper opens it on the first getReadableDatabase or
        // getWritableDatabase call.
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return "channels";
            case ITEMS:
            case ITEM_ID:
                return "items";
            default:
                // Every public data method calls table first, so an unknown Uri fails here before
                // the database is touched.
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * Adds "_id = ?" for a Uri that names one row.
     */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match == CHANNEL_ID || match == ITEM_ID) {
            // For items/7 with selection "channel_id = ?" this gives "(_id = 7) AND (channel_id =
            // ?)"; with a null selection, just "_id = 7".
            return DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table = table(uri);
        // Only items get a default order, newest row id first; channels are returned unsorted
        // unless the caller passes an order.
        if (sortOrder == null && table.equals("items")) {
            sortOrder = "_id DESC";
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        String link = values.getAsString("link");
        String selection = "link = ?";
        // A missing link is matched as the empty string, so the selection argument is never null.
        String[] args = {link == null ? "" : link};
        if (table.equals("items")) {
            selection = "channel_id = ? AND link = ?";
            args = new String[]{values.getAsString("channel_id"), args[0]};
            if (args[1].isEmpty()) {
                String key = values.containsKey("guid") ? "guid" : "title";
                selection += " AND " + key + " = ?";
                // Example: an item without a link in channel 3 with guid "g1" is looked up by
                // "channel_id = ? AND link = ? AND guid = ?" and {"3", "", "g1"}; with neither
                // guid nor title it is keyed on an empty title.
                args = new String[]{args[0], "", values.containsKey(key) ? values.getAsString(key) : ""};
            }
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        long id = -1;
        Cursor cursor = db.query(table, new String[]{"_id"}, selection, args, null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        if (id == -1) {
            id = db.insert(table, null, values);
        } else {
            // The existing row's columns named in values are overwritten and its _id stays, so the
            // returned Uri names the same row.
            db.update(table, values, "_id = " + id, null);
        }
        // The change is announced on the Uri passed in rather than on the row Uri that is
        // returned.
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
