package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout: the title, the description and, where the
 * row has room for it, the track's state in the screens' shared audio cache. The current track's
 * row is activated. A tap on a row and its context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of the row at the position; the selected item comes back through
     * the activity's onContextItemSelected.
     */
    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache file that every screen selects, whose states the rows show.
     */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private final String[] cacheStateNames;
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        this.cacheStateNames = context.getResources().getStringArray(R.array.cache_states);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null.
     */
    Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.get(position);
        setText(holder.title, item != null ? item.title : null);
        setText(holder.description, item != null ? item.description : null);
        if (holder.cacheStatus != null) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
            CacheItem.CacheState state = (cache != null && item != null) ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
            setText(holder.cacheStatus, cacheStateNames[state.ordinal()]);
        }
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheStatus;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            cacheStatus = row.findViewById(R.id.row_cache_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
