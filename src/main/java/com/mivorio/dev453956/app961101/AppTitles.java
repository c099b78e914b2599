package com.mivorio.dev453956.app961101;

import android.content.Context;

import java.util.Arrays;

/**
 * A screen's index and title by its class name, from R.array.activity_000_classes and
 * R.array.activity_000_titles (the same order).
 */
public final class AppTitles {
    private AppTitles() {
    }

    /**
     * The index of the calling screen; -1 when it is not listed.
     */
    public static int getTitleIndex(final Context context) {
        return getActivityIndex(context, context.getClass().getName());
    }

    /**
     * The index of the screen with that class name; -1 when it is not listed.
     */
    public static int getActivityIndex(final Context context, final String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /**
     * The title at index; the app's name for -1 or any index past the list.
     */
    public static String getTitle(final Context context, final int index) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
