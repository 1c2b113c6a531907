/*
 * Adapts a Playlist to a RecyclerView. The row count and each row's title and description come
 * from the current playlist through getItem, and a null playlist shows no rows. Rows are inflated
 * from the layout id given to the constructor. Each holder sends its row's tap to the click
 * listener and its context-menu creation to the context-menu listener, passing the holder's
 * adapter position at the moment of the event. setPlaylist swaps the list and redraws every row.
 */
package com.ixlerel.dev6716.app753441;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the rows of a screen's row layout. A tap on a row goes to the click
 * listener, a long press opens the row's context menu through the context-menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ from the old one, so every row is redrawn rather than only
        // changed ranges.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null while no playlist is set, so a caller must check before reading the item.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params resolve against it.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // The item is not null here, because with no playlist getItemCount is 0 and no position is
        // bound.
        final AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time rather than stored at creation, since a
                    // holder is reused for other positions; during a pending layout change it can
                    // be NO_POSITION (-1), which is passed on as is.
                    clickListener.onTrackClicked(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view,
                        ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
