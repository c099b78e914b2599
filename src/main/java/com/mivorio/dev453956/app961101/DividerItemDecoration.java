/*
 * Decorates a RecyclerView with divider lines taken from the theme's list divider drawable, for
 * linear, grid and staggered-grid layout managers. getItemOffsets reserves space around each item,
 * and onDraw paints dividers into that space. Both first refresh the shared LayoutInfo (span
 * count, orientation, reversal) from the current layout manager. Per-item span data goes into a
 * single reused SpanInfo that is overwritten for each child in turn. Which edges get a divider
 * depends on orientation, reversal, the item's adapter position and its span.
 */
package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * This is the single attribute resolved against the context's theme, so index 0 of the
     * resulting TypedArray is the divider drawable.
     */
    private static final int[] ATTRS = {android.R.attr.listDivider};
    private final Rect bounds;
    /**
     * When true, getItemOffsets returns zero insets for every item. onDraw does not consult it.
     */
    private boolean disabled;
    private Drawable divider;
    /**
     * When true, onDraw paints the extra edge divider on first-row items even if not every item is
     * on screen.
     */
    private boolean drawLastRow;
    /**
     * Created on first use and refilled on every getItemOffsets and onDraw call, so changes to
     * span count, orientation or reversal take effect on the next pass.
     */
    private LayoutInfo layoutInfo;
    /**
     * A single instance is reused for every child, and fillSpanInfo overwrites both fields before
     * each read.
     */
    private final SpanInfo spanInfo;

    public DividerItemDecoration(final Context context) {
        this.bounds = new Rect();
        this.spanInfo = new SpanInfo();
        // The TypedArray must be recycled after reading, which is done right after the drawable is
        // taken.
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(DividerItemDecoration.ATTRS);
        this.divider = obtainStyledAttributes.getDrawable(0);
        obtainStyledAttributes.recycle();
    }

    /**
     * Copies span count, orientation and reversal from the layout manager. GridLayoutManager is
     * tested before LinearLayoutManager because it is a subclass of it; in the other order a grid
     * would be read as a single span. A plain linear manager counts as one span.
     */
    private static void fillLayoutInfo(final RecyclerView recyclerView, final LayoutInfo layoutInfo) {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        boolean reverseLayout;
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
            layoutInfo.spanCount = gridLayoutManager.getSpanCount();
            layoutInfo.orientation = gridLayoutManager.getOrientation();
            reverseLayout = gridLayoutManager.getReverseLayout();
        }
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager)layoutManager;
            layoutInfo.spanCount = staggeredGridLayoutManager.getSpanCount();
            layoutInfo.orientation = staggeredGridLayoutManager.getOrientation();
            reverseLayout = staggeredGridLayoutManager.getReverseLayout();
        }
        else {
            // Any other manager, and a missing one (instanceof is false for null), ends here with
            // an UnsupportedOperationException.
            if (!(layoutManager instanceof LinearLayoutManager)) {
                throw new UnsupportedOperationException("Incompatible layout manager.");
            }
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
            layoutInfo.spanCount = 1;
            layoutInfo.orientation = linearLayoutManager.getOrientation();
            reverseLayout = linearLayoutManager.getReverseLayout();
        }
        layoutInfo.reverseLayout = reverseLayout;
    }

    /**
     * Fills spanInfo by casting the child's layout params to the manager's own params type, so the
     * child must have been laid out by that manager. Linear layouts always give index 0 and size
     * 1.
     */
    private static void fillSpanInfo(final RecyclerView recyclerView, final View view, final SpanInfo spanInfo) {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)view.getLayoutParams();
            spanInfo.spanIndex = layoutParams.getSpanIndex();
            spanInfo.spanSize = layoutParams.getSpanSize();
        }
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager)layoutManager;
            final StaggeredGridLayoutManager.LayoutParams staggeredLayoutParams = (StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams();
            spanInfo.spanIndex = staggeredLayoutParams.getSpanIndex();
            int spanSize = 1;
            // A full-span staggered item occupies every span, for example size 3 with 3 spans.
            // With index 0 it then counts as a span edge and gets no side divider.
            if (staggeredLayoutParams.isFullSpan()) {
                spanSize = staggeredGridLayoutManager.getSpanCount();
            }
            spanInfo.spanSize = spanSize;
        }
        else {
            if (!(layoutManager instanceof LinearLayoutManager)) {
                throw new UnsupportedOperationException("Incompatible layout manager.");
            }
            spanInfo.spanIndex = 0;
            spanInfo.spanSize = 1;
        }
    }

    /**
     * True for adapter positions in the first row; with 3 spans these are positions 0, 1 and 2.
     */
    private static boolean isBeforeSpanEnd(final int position, final int spanCount) {
        return position < spanCount;
    }

    /**
     * True when the position is in the final group of spanCount positions, found by rounding
     * itemCount - 1 down to a multiple of spanCount. With 10 items and 3 spans, 9 / 3 * 3 = 9, so
     * only position 9 qualifies. With 9 items, 8 / 3 * 3 = 6, so positions 6 to 8 qualify. With 0
     * items, -1 / 3 truncates to 0, giving a threshold of 0.
     */
    private static boolean isLastRow(final int position, final int spanCount, final int itemCount) {
        return position >= (itemCount - 1) / spanCount * spanCount;
    }

    /**
     * True when the item ends at the last span, so nothing sits beside it. With 3 spans, index 2
     * size 1 and index 1 size 2 are edges, but index 0 size 1 is not.
     */
    private static boolean isSpanEdge(final int spanIndex, final int spanSize, final int spanCount) {
        return spanIndex + spanSize == spanCount;
    }

    /**
     * The insets set here are the space onDraw paints into, because getDecoratedBoundsWithMargins
     * includes them. This method has no null check on the layout manager, so a missing manager
     * makes fillLayoutInfo throw.
     */
    @Override
    public final void getItemOffsets(final Rect rect, final View view, final RecyclerView recyclerView, final RecyclerView.State state) {
        if (this.disabled) {
            rect.set(0, 0, 0, 0);
            return;
        }
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The adapter position is used only by the horizontal branches to find the last group of
        // positions.
        final int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
        final int itemCount = state.getItemCount();
        if (this.layoutInfo == null) {
            this.layoutInfo = new LayoutInfo(recyclerView);
        }
        else {
            fillLayoutInfo(recyclerView, this.layoutInfo);
        }
        final int spanCount = this.layoutInfo.spanCount;
        final int orientation = this.layoutInfo.orientation;
        final boolean reverseLayout = this.layoutInfo.reverseLayout;
        // Every item reserves a right gap for the side
        // divider, plus a bottom gap (a top gap when reversed) for the row divider.
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Span data is refreshed here, but the vertical insets are the same for every item
            // regardless of span or position.
            fillSpanInfo(recyclerView, view, this.spanInfo);
            // Reversed vertical lists grow upward, so the row gap moves from the item's bottom to
            // its top.
            if (reverseLayout) {
                rect.left = 0;
                rect.top = this.divider.getIntrinsicHeight();
                rect.right = this.divider.getIntrinsicWidth();
                rect.bottom = 0;
            }
            else {
                rect.left = 0;
                rect.top = 0;
                rect.right = this.divider.getIntrinsicWidth();
                rect.bottom = this.divider.getIntrinsicHeight();
            }
        }
        else if (reverseLayout) {
            int left;
            // Reversed horizontal lists put the side gap on the left, and items in the last group
            // of positions get none.
            if (isLastRow(childAdapterPosition, spanCount, itemCount)) {
                left = 0;
            }
            else {
                left = this.divider.getIntrinsicWidth();
            }
            rect.left = left;
            rect.right = 0;
            rect.top = 0;
            rect.bottom = this.divider.getIntrinsicHeight();
        }
        else {
            rect.left = 0;
            rect.top = 0;
            int right = 0;
            // For example, with 3 spans and 7 items the threshold is 6 / 3 * 3 = 6. Position 6
            // gets no right gap, while positions 0 to 5 get the divider's intrinsic width.
            if (!isLastRow(childAdapterPosition, spanCount, itemCount)) {
                right = this.divider.getIntrinsicWidth();
            }
            rect.right = right;
            rect.bottom = this.divider.getIntrinsicHeight();
        }
    }

    @Override
    public final void onDraw(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.State state) {
        // With no layout manager nothing has been laid out to decorate, and fillLayoutInfo would
        // throw.
        if (recyclerView.getLayoutManager() == null) {
            return;
        }
        if (this.layoutInfo == null) {
            this.layoutInfo = new LayoutInfo(recyclerView);
        }
        else {
            fillLayoutInfo(recyclerView, this.layoutInfo);
        }
        final int spanCount = this.layoutInfo.spanCount;
        final int orientation = this.layoutInfo.orientation;
        final boolean reverseLayout = this.layoutInfo.reverseLayout;
        if (orientation == LinearLayoutManager.VERTICAL) {
            if (reverseLayout) {
                canvas.save();
                final int childCount = recyclerView.getChildCount();
                final int itemCount = state.getItemCount();
                // True when every adapter item has a view on screen. The last-row check is then
                // dropped, and first-row items also get the extra edge divider.
                final boolean allVisible = childCount >= state.getItemCount();
                for (int i = 0; i < childCount; ++i) {
                    final View child = recyclerView.getChildAt(i);
                    final int childAdapterPosition = recyclerView.getChildAdapterPosition(child);
                    // The bounds include decoration insets and margins. Adding each child's
                    // translation keeps dividers attached to items while they animate.
                    recyclerView.getDecoratedBoundsWithMargins(child, this.bounds);
                    final int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(child));
                    final int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(child));
                    final int top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
                    final int dividerBottom = top + this.divider.getIntrinsicHeight();
                    // In a reversed list the row divider is painted at the item's top edge. It is
                    // skipped for the last group of positions unless every item is visible.
                    if (allVisible || !isLastRow(childAdapterPosition, spanCount, itemCount)) {
                        this.divider.setBounds(left, top, right, dividerBottom);
                        this.divider.draw(canvas);
                    }
                    // First-row items also get a divider along their bottom edge, which is the
                    // outer edge of a reversed list. This happens only when all items fit on
                    // screen or drawLastRow is set.
                    if ((allVisible || this.drawLastRow) && isBeforeSpanEnd(childAdapterPosition, spanCount)) {
                        final int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        final int dividerTop = bottom - this.divider.getIntrinsicHeight();
                        this.divider.setBounds(left, dividerTop, right, bottom);
                        this.divider.draw(canvas);
                    }
                    fillSpanInfo(recyclerView, child, this.spanInfo);
                    // The side divider runs along the right edge of the decorated bounds. It is
                    // left out for items whose span reaches the last column.
                    if (!isSpanEdge(this.spanInfo.spanIndex, this.spanInfo.spanSize, spanCount)) {
                        this.divider.setBounds(right - this.divider.getIntrinsicWidth(), top, right, Math.round(ViewCompat.getTranslationY(child)) + this.bounds.bottom);
                        this.divider.draw(canvas);
                    }
                }
                canvas.restore();
            }
            else {
                canvas.save();
                final int childCount = recyclerView.getChildCount();
                final int itemCount = state.getItemCount();
                final boolean allVisible = childCount >= state.getItemCount();
                for (int i = 0; i < childCount; ++i) {
                    final View child = recyclerView.getChildAt(i);
                    final int childAdapterPosition = recyclerView.getChildAdapterPosition(child);
                    recyclerView.getDecoratedBoundsWithMargins(child, this.bounds);
                    final int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(child));
                    final int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(child));
                    final int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                    final int dividerTop = bottom - this.divider.getIntrinsicHeight();
                    // The row divider runs across the bottom of the decorated bounds, inside the
                    // space reserved by getItemOffsets.
                    if (allVisible || !isLastRow(childAdapterPosition, spanCount, itemCount)) {
                        this.divider.setBounds(left, dividerTop, right, bottom);
                        this.divider.draw(canvas);
                    }
                    // First-row items also get a divider along their top edge, under the same
                    // visibility rule as in the reversed branch.
                    if ((allVisible || this.drawLastRow) && isBeforeSpanEnd(childAdapterPosition, spanCount)) {
                        final int top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
                        final int dividerBottom = top + this.divider.getIntrinsicHeight();
                        this.divider.setBounds(left, top, right, dividerBottom);
                        this.divider.draw(canvas);
                    }
                    fillSpanInfo(recyclerView, child, this.spanInfo);
                    if (!isSpanEdge(this.spanInfo.spanIndex, this.spanInfo.spanSize, spanCount)) {
                        final int top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
                        final int sideBottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        this.divider.setBounds(right - this.divider.getIntrinsicWidth(), top, right, sideBottom);
                        this.divider.draw(canvas);
                    }
                }
                canvas.restore();
            }
        }
        else if (reverseLayout) {
            canvas.save();
            final int childCount = recyclerView.getChildCount();
            final int itemCount = state.getItemCount();
            state.getItemCount();
            for (int i = 0; i < childCount; ++i) {
                final View child = recyclerView.getChildAt(i);
                final int childAdapterPosition = recyclerView.getChildAdapterPosition(child);
                recyclerView.getDecoratedBoundsWithMargins(child, this.bounds);
                final int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(child));
                final int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(child));
                final int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                final int dividerTop = bottom - this.divider.getIntrinsicHeight();
                // Horizontal lists always get the divider along the bottom of each item, matching
                // the bottom inset.
                this.divider.setBounds(left, dividerTop, right, bottom);
                this.divider.draw(canvas);
                // The side divider sits at the left edge here, matching the left inset from
                // getItemOffsets, and is skipped for the last group of positions.
                if (!isLastRow(childAdapterPosition, spanCount, itemCount)) {
                    final int top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
                    final int sideBottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                    this.divider.setBounds(left, top, left + this.divider.getIntrinsicWidth(), sideBottom);
                    this.divider.draw(canvas);
                }
            }
            canvas.restore();
        }
        else {
            canvas.save();
            final int childCount = recyclerView.getChildCount();
            final int itemCount = state.getItemCount();
            state.getItemCount();
            for (int i = 0; i < childCount; ++i) {
                final View child = recyclerView.getChildAt(i);
                final int childAdapterPosition = recyclerView.getChildAdapterPosition(child);
                recyclerView.getDecoratedBoundsWithMargins(child, this.bounds);
                final int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(child));
                final int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(child));
                final int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                final int dividerTop = bottom - this.divider.getIntrinsicHeight();
                this.divider.setBounds(left, dividerTop, right, bottom);
                this.divider.draw(canvas);
                // The right-edge side divider is skipped for the last group of positions, just as
                // its inset is.
                if (!isLastRow(childAdapterPosition, spanCount, itemCount)) {
                    final int top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
                    final int sideBottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                    this.divider.setBounds(right - this.divider.getIntrinsicWidth(), top, right, sideBottom);
                    this.divider.draw(canvas);
                }
            }
            canvas.restore();
        }
    }

    /**
     * Holds the layout manager's span count, orientation and reversal. It is filled at
     * construction and refilled in place afterwards.
     */
    private static final class LayoutInfo
    {
        public int spanCount;
        public int orientation;
        public boolean reverseLayout;

        public LayoutInfo(final RecyclerView recyclerView) {
            fillLayoutInfo(recyclerView, this);
        }
    }

    private static final class SpanInfo
    {
        public int spanIndex;
        public int spanSize;
        
        public SpanInfo() {
            // -1 marks values that have not been filled yet; fillSpanInfo sets both fields before
            // any read.
            this.spanIndex = -1;
            this.spanSize = -1;
        }
    }
}
