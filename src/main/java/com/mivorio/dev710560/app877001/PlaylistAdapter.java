/*
 * Shows a Playlist's tracks as rows inflated from the layout given to the constructor, with each
 * row's title and description filled in and the playlist's current index marked as activated. A
 * tap on a row goes to the ItemClickListener with the row's position at that moment. Building a
 * row's context menu goes to the ContextMenuListener in the same way. A null playlist counts as
 * empty, and setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's track list: each track's title and description, with the
 * current track marked. A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null: getItem then gives null and getItemCount gives 0, so no rows are bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than a single range.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so the empty anonymous subclass is needed to create
        // one; the listeners are set once here, not on each bind.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured at bind time, so a reused or
                // moved row reports where it is now. It may be RecyclerView.NO_POSITION while the
                // list is changing.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // As with the tap, the position is read when the menu is built, so it matches the
                // row that was long-pressed.
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
        // Set on every bind, true or false, because recycled rows keep their old activated state
        // otherwise.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
