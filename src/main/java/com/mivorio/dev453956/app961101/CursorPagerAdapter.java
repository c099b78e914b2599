package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

/**
 * One page per row of a cursor; the subclass makes the page from the cursor moved to its row.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * The cursor stays owned by its loader, so the old one is not closed.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Pages are made again from a new cursor.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
