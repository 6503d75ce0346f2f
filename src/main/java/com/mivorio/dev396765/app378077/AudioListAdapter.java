/*
 * The row count and rows come straight from the Playlist passed in or set later, so a playlist
 * swap redraws every row. Each row reads the shared cache map that AudioCacheService keeps under
 * CACHE_FILE at bind time. A row's icon and menu therefore reflect the cache state only as of its
 * last bind or menu opening. The ViewHolder forwards clicks and menu requests by adapter position.
 * The adapter only offers actions; carrying them out is left to the listeners.
 */
package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a station's playlist. A row shows the track title and an icon for the playing or paused
 * current track, or for its cache state. A click is passed on to the TrackClickListener. The
 * context menu offers the play and cache actions (groups 11 to 19, item id = position) that suit
 * the row, then lets the TrackMenuListener add its own entries and the header.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * The cache file all station screens make current in AudioCacheService.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list is empty and getItem returns null for every position.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public Object getItem(int position) {
        // Checks the index so a stale or out-of-range position, such as one from a row being
        // removed, yields null instead of an exception.
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item binds as a row with an empty title and no icon.
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : "");
        int icon = 0;
        if (item != null) {
            CacheItem cacheItem = getCacheItem(item);
            // Playback state wins over cache state. For example, the playing track keeps the play
            // icon even while it is downloading. A track that is neither current nor downloading
            // shows the done icon only when it is cached.
            if (isCurrent(position, AudioService.PlaybackState.Playing)) {
                icon = android.R.drawable.ic_media_play;
            } else if (isCurrent(position, AudioService.PlaybackState.Paused)) {
                icon = android.R.drawable.ic_media_pause;
            } else if (isDownloading(cacheItem)) {
                icon = android.R.drawable.stat_sys_download;
            } else if (cacheItem.cached) {
                icon = android.R.drawable.stat_sys_download_done;
            }
        }
        holder.state.setImageResource(icon);
        // Icon 0 means nothing applies, so the image is hidden rather than left showing a recycled
        // row's icon.
        holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isCurrent(int position, AudioService.PlaybackState state) {
        // Callers reach this only after getItem returned an item, which guarantees playlist is
        // non-null.
        return playlist.isCurrentIndex(position) && playlist.playbackState == state;
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
    }

    private static CacheItem getCacheItem(AudioItem item) {
        // Until the cache file has been loaded and registered, there is no map, and every track
        // reads as an empty entry: not cached, with no progress.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        return cacheMap != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
    }

    private void createTrackMenu(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item != null) {
            CacheItem cacheItem = getCacheItem(item);
            boolean cacheable = item.isDownloadable() && !item.type.isLiveStream();
            // Cached FILE tracks get group 15 (play cached) in place of group 14 (play).
            if (cacheable && cacheItem.cached) {
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_cached);
            } else {
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            if (isCurrent(position, AudioService.PlaybackState.Playing)) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            }
            // Stop is offered for the current track whether it is playing or paused, while pause
            // (16) is offered only while it is playing.
            if (isCurrent(position, AudioService.PlaybackState.Playing)
                    || isCurrent(position, AudioService.PlaybackState.Paused)) {
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Exactly one cache branch applies. A queued or downloading track gets cancel (13), a
            // cached one gets delete (19), and otherwise both download-and-play (11) and download
            // (12) are offered.
            if (cacheable) {
                if (isDownloading(cacheItem)) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached);
                } else {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
            // Reset progress (18) appears for any stored progress above 0, whatever the track
            // type.
            if (cacheItem.progress > 0) {
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
            }
        }
        // Called even when the position has no item, so the listener can still add its entries and
        // header.
        menuListener.onCreateTrackMenu(menu, position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            state = (ImageView) itemView.findViewById(R.id.audio_row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
            // changing, and the listener receives that value unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // With no item at the position, only the listener's entries are added to the menu.
            createTrackMenu(menu, getAdapterPosition());
        }
    }
}
