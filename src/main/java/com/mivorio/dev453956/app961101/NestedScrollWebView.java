/*
 * Makes a WebView a nested-scrolling child: on each vertical drag it offers the distance to the
 * parent first, lets the WebView scroll what is left, then reports what it could not scroll back
 * to the parent. Touch copies are shifted by how far the parent has moved the view, so the WebView
 * sees steady coordinates.
 */
package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that offers its vertical drags to a nested-scrolling parent first, and passes on
 * what it could not scroll itself.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
    /**
     * Filled by the helper on each dispatch and reused between events.
     */
    private final int[] consumed = new int[2];
    private final int[] offsetInWindow = new int[2];
    private int lastY;
    /**
     * Total distance the parent has moved this view in the window during the current gesture;
     * reset on each down.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy is shifted so the caller's event stays unchanged; it is recycled before
        // returning.
        final MotionEvent event = MotionEvent.obtain(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        event.offsetLocation(0, nestedOffsetY);
        final int y = (int) ev.getY();
        boolean handled;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastY 500 and y 470 give 30; if the
                // parent consumes 20, 10 are left for the WebView.
                int deltaY = lastY - y;
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    deltaY -= consumed[1];
                    event.offsetLocation(0, -offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }
                // The view moved with the parent, so y is corrected by that shift; otherwise the
                // next delta would count the movement twice.
                lastY = y - offsetInWindow[1];
                final int oldScrollY = getScrollY();
                handled = super.onTouchEvent(event);
                // Measured from scrollY rather than taken from deltaY, because the WebView may
                // scroll less, for instance at the end of the page.
                final int scrolledY = getScrollY() - oldScrollY;
                // With 10 left and the WebView scrolling only 4 at its bottom, the remaining 6 go
                // to the parent.
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, offsetInWindow)) {
                    lastY -= offsetInWindow[1];
                    nestedOffsetY += offsetInWindow[1];
                }
                break;
            // Up, cancel and any other action end the nested scroll after the WebView handles the
            // event.
            default:
                handled = super.onTouchEvent(event);
                stopNestedScroll();
                break;
        }
        event.recycle();
        return handled;
    }

    /**
     * These overrides forward to the helper, which tracks the nested-scrolling parent.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
