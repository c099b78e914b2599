/*
 * Lays out three rows of 300 by 50 px, or columns of 50 by 300 px, in a 300 by 300 RecyclerView
 * that carries DividerItemDecoration. A Canvas subclass records each rectangle drawn. Each test
 * passes only if the first two children are apart and some drawn rectangle fills exactly the gap
 * between them, so the decoration must both make the gap and paint it.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ContextThemeWrapper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DividerItemDecorationTest {
    /** Lays out three 50 px rows and returns the rectangles the divider drew, and the rows. */
    private static List<RectF> draw(int orientation, List<View> rows) {
        // The context is wrapped in AppTheme before the decoration is built from it.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(context));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Each child is 300 px across the list and 50 px along it, so three fit in the 300
                // px box with room for the gaps.
                row.setLayoutParams(new RecyclerView.LayoutParams(orientation == RecyclerView.VERTICAL ? 300 : 50,
                        orientation == RecyclerView.VERTICAL ? 50 : 300));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Exact 300 px measure specs, then layout, give the children their positions before
        // anything is drawn.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 300, 300);
        final List<RectF> drawn = new ArrayList<>();
        // Only drawRect(RectF, Paint) is recorded; a copy is kept so the caller reusing its RectF
        // cannot change the record.
        recyclerView.draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.add(new RectF(rect));
            }
        });
        // Children in layout order, so rows 0 and 1 are the first two on screen.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            rows.add(recyclerView.getChildAt(i));
        }
        return drawn;
    }

    @Test
    public void drawsADividerBetweenRowsOfAVerticalList() {
        List<View> rows = new ArrayList<>();
        List<RectF> drawn = draw(RecyclerView.VERTICAL, rows);
        boolean between = false;
        for (RectF rect : drawn) {
            // Exact float comparison with the integer child edges: the rectangle must start at row
            // 0's bottom, end at row 1's top and have some width.
            between |= rect.top == rows.get(0).getBottom() && rect.bottom == rows.get(1).getTop() && rect.width() > 0;
        }
        // The gap must be positive, or the check above could pass on an empty rectangle.
        assertTrue(rows.get(1).getTop() > rows.get(0).getBottom());
        assertTrue("divider between rows 1 and 2: " + drawn, between);
    }

    @Test
    public void drawsADividerBetweenColumnsOfAHorizontalList() {
        List<View> rows = new ArrayList<>();
        List<RectF> drawn = draw(RecyclerView.HORIZONTAL, rows);
        boolean between = false;
        for (RectF rect : drawn) {
            between |= rect.left == rows.get(0).getRight() && rect.right == rows.get(1).getLeft() && rect.height() > 0;
        }
        assertTrue(rows.get(1).getLeft() > rows.get(0).getRight());
        assertTrue("divider between columns 1 and 2: " + drawn, between);
    }
}
