/*
 * Binds each track of a Playlist into one row and reports taps and long presses back by adapter
 * position. getItemCount and getItem treat a null playlist as empty, and setPlaylist swaps the
 * list and redraws every row. Each TrackHolder looks up its two text views once, when the row is
 * made. It then forwards the row's click and context-menu events to the two listeners given at
 * construction.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one a track, in the row layout the screen gives, showing the
 * track's title (android.R.id.text1) and description (android.R.id.text2). The current track's row
 * is marked selected. A tap selects the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        /**
         * Fills the context menu of the track at position.
         */
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null playlist or for a position the playlist rejects, so callers may pass
     * any int.
     */
    public final AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so that the row layout's params apply, but attachToRoot is false
        // because RecyclerView adds the row itself.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Selection is set only while binding. When the current index changes, rows show it only
        // after notifyDataSetChanged, as setPlaylist and the screen call it.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while the row is being removed or the data has
            // changed and is not yet laid out. Such a tap is dropped instead of passing -1.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                selectedListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same guard applies to a long press: no menu items are added while the row's
            // position is unknown.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
            }
        }
    }
}
