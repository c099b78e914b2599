/*
 * Binds each playlist position to a row, taking the text from the AudioItem and the state from the
 * CacheIndex; the playlist's playback state replaces the cache label only on the current row.
 * setPlaylist and setCacheIndex swap either source at any time and redraw every row, so both may
 * be null at first. With no playlist the list has no rows. Each holder registers itself for clicks
 * and context menus and passes on its adapter position as it is when the event happens.
 */
package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import java.util.Date;

/**
 * The rows of a podcast's episode list: title, date, the episode's cache state (or, for the
 * playlist's current episode while its list plays, the playing state) and its saved position. A
 * tap reports the row to the EpisodeClickListener; a long press asks the ContextMenuListener to
 * fill the row's context menu (the screen's onContextItemSelected then gets the chosen item).
 * The row layout holds the views episode_title, episode_date, episode_status and
 * episode_position.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;
    private CacheIndex cacheIndex;

    public EpisodeAdapter(final Context context, final EpisodeClickListener clickListener, final ContextMenuListener contextMenuListener,
                          final Playlist playlist, final CacheIndex cacheIndex, final int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheIndex = cacheIndex;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Redraws all rows, because the current position and playback state may have changed as well
     * as the items.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null while the cache service is unbound; the rows then show no cache state.
     */
    public void setCacheIndex(final CacheIndex cacheIndex) {
        this.cacheIndex = cacheIndex;
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new EpisodeViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final EpisodeViewHolder holder, final int position) {
        // getItem gives null when no playlist is set; the row then keeps whatever it showed
        // before.
        final AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.titleView.setText(item.title);

        // A date that no known format reads is shown as the raw feed text. A parsed date is shown
        // as a short, localized date.
        final Date date = DateParser.parse(item.date);
        setText(holder.dateView, date != null
                ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date);

        // The activated state lets the row's drawables mark the playlist's current episode.
        final boolean current = playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        final CacheState cacheState = cacheIndex != null ? cacheIndex.getStatus(item.uri) : CacheState.NONE;
        // NONE gives empty text, which setText turns into a hidden view.
        String status = cacheState != CacheState.NONE ? cacheState.getLabel(context) : "";
        // Only the current row reacts to playback. While it plays, a STREAMING cache state keeps
        // its label and any other becomes PLAYING; Paused shows PAUSED and Preparing shows the
        // buffering text. Other playback states leave the cache label.
        if (current && playlist.state == AudioService.PlaybackState.Playing) {
            status = (cacheState == CacheState.STREAMING ? CacheState.STREAMING : CacheState.PLAYING).getLabel(context);
        }
        else if (current && playlist.state == AudioService.PlaybackState.Paused) {
            status = CacheState.PAUSED.getLabel(context);
        }
        else if (current && playlist.state == AudioService.PlaybackState.Preparing) {
            status = context.getString(R.string.buffering);
        }
        setText(holder.statusView, status);

        // Without an index the value is -1, and only positive values are shown. A saved position
        // of 0 is hidden too, because the null text hides the view.
        final int progress = cacheIndex != null ? cacheIndex.getProgress(item.uri) : -1;
        setText(holder.positionView, progress > 0 ? TimeFormatter.formatMillis(progress) : null);
    }

    /**
     * A null view is skipped, so a row layout may leave out any of these views. Null or empty text
     * sets GONE, so the view takes no space in the row.
     */
    private static void setText(final TextView view, final String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView dateView;
        final TextView statusView;
        final TextView positionView;

        /**
         * The views are looked up once per holder and reused each time the holder is bound again.
         */
        EpisodeViewHolder(final View view) {
            super(view);
            titleView = view.findViewById(R.id.episode_title);
            dateView = view.findViewById(R.id.episode_date);
            statusView = view.findViewById(R.id.episode_status);
            positionView = view.findViewById(R.id.episode_position);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (clickListener != null) {
                // getAdapterPosition is read at tap time, so it follows rows that moved since they
                // were bound.
                clickListener.onEpisodeClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            // Without a listener the menu stays empty, so no menu is shown.
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
