package com.mivorio.dev453956.app961101;

import android.database.Cursor;

/**
 * What a list screen does with the row at a position of its cursor.
 */
public final class ListCallbacks {

    private ListCallbacks() {
    }

    public interface OpenListener {
        void openItem(Cursor cursor, int position);
    }

    public interface ShareListener {
        void shareItem(Cursor cursor, int position);
    }
}
