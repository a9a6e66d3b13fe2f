/*
 * Adapts a Playlist to a RecyclerView, with one row per index inflated from a row layout the
 * caller chooses. Clicks and context-menu requests are turned into the row's current adapter
 * position when they happen, then passed to the listeners given at construction. Binding reads the
 * item at that position. For the playlist's current index only, it also reads the playback state
 * stored on the playlist. A null playlist gives an empty list, and setPlaylist redraws every row.
 */
package com.selvario.kou.dunia_batma;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per playlist index. Each row shows its title and description,
 * and the current track shows the service's state (copied into {@link Playlist#playerState}).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row. It must contain views with the ids row_title,
     * row_description and row_state, or RowHolder holds nulls and binding fails.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * May be given null. notifyDataSetChanged makes every row rebind, because old positions mean
     * nothing for the new data.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the row's AudioItem, or null when there is no such row.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on each bind. They read getAdapterPosition
        // when the event fires, so a recycled or moved row reports its current index, and
        // NO_POSITION after a removal or data change is dropped.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Needs no null check, because RecyclerView binds only positions below getItemCount, which
        // is 0 when playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null or empty description sets the view to GONE, so the row collapses rather than
        // keeping a blank line.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // Rows other than the current index get null and fall through to the hidden branch.
        // Preparing shows the same play icon as Playing.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }
}
