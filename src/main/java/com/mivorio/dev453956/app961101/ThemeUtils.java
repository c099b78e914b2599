package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the toolbar theme (R.attr.toolbar_theme), which the episode screens paint their
 * controls with.
 */
public final class ThemeUtils {
    /** The controls' tint on a dark background (the screens' default). */
    private static final int LIGHT_TINT = 0xdfffffff;
    private static final int DARK_TINT = 0xde000000;

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at; 0 when the theme lacks it.
     */
    public static int resolveAttribute(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The toolbar's background colour (colorPrimary) under the context's theme with the given
     * theme overlay on top.
     */
    public static int getBackgroundColor(final Context context, final int themeResId) {
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        final TypedValue value = new TypedValue();
        if (theme.resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.BLACK;
    }

    /**
     * A tint that reads on the given background: light on dark colours, dark on light ones.
     */
    public static int readColor(final int backgroundColor) {
        final double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance < 0.5 ? LIGHT_TINT : DARK_TINT;
    }
}
