/*
 * Base for screens that list a cursor: a subclass hands in data with swapCursor, the adapter binds
 * each row's title column, and row taps go to whichever listener interfaces the subclass
 * implements. Binding and clicks share the adapter's single cursor, so each use moves it to its
 * own row first.
 */
package com.mivorio.dev453956.app961101;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen listing the rows of a cursor by title in its layout's RecyclerView (R.id.recycler).
 * A tap on a row opens it and the row's share button shares it, through the screen's
 * ListCallbacks.OpenListener and ShareListener; both get the cursor moved to that row.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private final CursorAdapter adapter = new CursorAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already set the subclass's layout, so R.id.recycler can be found
        // here.
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * The cursor stays owned by its loader, so the old one is not closed.
     */
    protected void swapCursor(Cursor cursor) {
        // A null cursor shows an empty list, since getItemCount then returns 0.
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    private final class CursorAdapter extends RecyclerView.Adapter<RowHolder> {
        Cursor cursor;

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rss_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Binding moves the shared cursor, so later readers cannot rely on its position;
            // onClick moves it again for that reason.
            cursor.moveToPosition(position);
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            view.setOnClickListener(this);
            // The row and its share button share one listener; onClick tells them apart by view
            // id.
            view.findViewById(R.id.share).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the row has no adapter position, for example while a data change
            // is being laid out; a failed move means the cursor has no row at that position.
            if (position == RecyclerView.NO_POSITION || !adapter.cursor.moveToPosition(position)) {
                return;
            }
            if (view.getId() == R.id.share) {
                // A subclass implementing neither interface gets taps that do nothing.
                if (MivorioRecyclerActivity.this instanceof ListCallbacks.ShareListener) {
                    ((ListCallbacks.ShareListener) MivorioRecyclerActivity.this).shareItem(adapter.cursor, position);
                }
            } else if (MivorioRecyclerActivity.this instanceof ListCallbacks.OpenListener) {
                ((ListCallbacks.OpenListener) MivorioRecyclerActivity.this).openItem(adapter.cursor, position);
            }
        }
    }
}
