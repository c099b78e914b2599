/*
 * Adds to the nested-scrolling web view a test of whether its content can still scroll left or
 * right.
 */
package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(final Context context) {
        super(context);
    }

    public ExtendedWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollHorizontallyInDirection(final int direction) {
        int offset = computeHorizontalScrollOffset();
        // The scrollable distance is the content width minus the visible width, and a zero range
        // means there is nothing to scroll. With a range of 100, the right edge counts as reached
        // at offset 99.
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }
}
