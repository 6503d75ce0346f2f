/*
 * Robolectric test of how AudioListAdapter draws rows of the Radio68950 playlist and builds each
 * row's context menu as cache and playback state change. State is changed by writing directly into
 * an AudioCacheMap registered under audio_cache.dat and into Playlist fields. After each change,
 * row rebinds and re-lays out a RecyclerView sized 480 by 800 pixels. icon then reads the state
 * icon's resource id, and menuGroups reads the context menu's group ids.
 */
package com.mivorio.dev396765.app378077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> clicks = new ArrayList<>();
    private RecyclerView list;

    @Test
    public void rowsAndMenuFollowCacheAndPlaybackState() throws Exception {
        // Built from the Radio68950 resource arrays; the test expects four tracks, with position 1
        // a file and position 2 a stream.
        Playlist playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Radio68950_track_files,
                R.array.Radio68950_track_titles, R.array.Radio68950_track_descriptions,
                R.array.Radio68950_track_types).build();
        AudioCacheMap cacheMap = new AudioCacheMap();
        // The rows below follow cacheMap, so it is registered under the cache file name before the
        // adapter is built.
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        AudioListAdapter adapter = new AudioListAdapter(app, new AudioListAdapter.TrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                clicks.add(position);
            }
        }, new AudioListAdapter.TrackMenuListener() {
            @Override
            public void onCreateTrackMenu(ContextMenu menu, int position) {
                // The test's own listener adds one item in group 6 whose id is the row position,
                // so every expected list ends with 6.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }, playlist, R.layout.audio_list_row_radio68950);
        list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        int file = 1;
        int stream = 2;
        String uri = playlist.getUri(file);
        assertEquals(4, adapter.getItemCount());
        // Past the last position getItem returns null rather than throwing.
        assertNull(adapter.getItem(4));

        View row = row(file);
        assertEquals(playlist.getItem(file).title, ((TextView) row.findViewById(R.id.audio_row_title)).getText());
        assertEquals(View.GONE, row.findViewById(R.id.audio_row_state).getVisibility());
        // A plain file row gets groups 14, 11 and 12, while a stream row gets only 14.
        assertEquals(Arrays.asList(14, 11, 12, 6), menuGroups(row));
        assertEquals(Arrays.asList(14, 6), menuGroups(row(stream)));

        // Each state change is followed by a fresh call to row, which rebinds the holder so the
        // new state shows.
        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
        assertEquals(android.R.drawable.stat_sys_download, icon(row(file)));
        assertEquals(Arrays.asList(14, 13, 6), menuGroups(row(file)));

        cacheMap.setCached(uri, true);
        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
        // A cached, downloaded track replaces 11 and 12 with 15, 19 and 18 and shows the
        // download-done icon.
        cacheMap.setProgress(uri, 5000);
        assertEquals(android.R.drawable.stat_sys_download_done, icon(row(file)));
        assertEquals(Arrays.asList(15, 19, 18, 6), menuGroups(row(file)));

        // Making the track current and playing adds groups 16 and 17; pausing drops 16, so 16
        // appears only while the track is Playing.
        playlist.setCurrentIndex(file);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        assertEquals(android.R.drawable.ic_media_play, icon(row(file)));
        assertEquals(Arrays.asList(15, 16, 17, 19, 18, 6), menuGroups(row(file)));
        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertEquals(android.R.drawable.ic_media_pause, icon(row(file)));
        assertEquals(Arrays.asList(15, 17, 19, 18, 6), menuGroups(row(file)));

        row(file).performClick();
        assertEquals(Arrays.asList(file), clicks);
    }

    private View row(int position) {
        // notifyDataSetChanged followed by measure and layout makes the RecyclerView bind its
        // holders synchronously; without the layout pass findViewHolderForAdapterPosition finds no
        // holder.
        list.getAdapter().notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.audio_row_state)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The groups of the row's context menu, in order; every item id is the row's position.
     */
    private List<Integer> menuGroups(View row) throws Exception {
        // ContextMenuBuilder is a hidden framework class, so it is created by reflection to give a
        // real ContextMenu that the row can fill.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(app);
        row.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        // Every item id must equal the row's adapter position, so a menu handler can tell which
        // track was chosen.
        int position = list.getChildAdapterPosition(row);
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }
}
