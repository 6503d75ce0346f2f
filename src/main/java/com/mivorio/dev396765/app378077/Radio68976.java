/*
 * Shows one playlist of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks cached files and downloads for the same
 * tracks. onCreate either builds the playlist directly from resource arrays or asks
 * Radio68976_PlaylistManager to load or expand it. PlaylistManagerReceiver then installs the
 * result, pushes it to the service through syncServicePlaylist and redraws the list. onStart binds
 * both services and registers three local receivers, and onStop unbinds and unregisters them.
 * Buttons, list taps and context-menu items become intents or calls on the services, and
 * AudioServiceReceiver plus the once-per-second progressRunnable carry the service's state back
 * into the title, time, seek bar and play/pause buttons. Ringtone requests carry
 * pendingRequestCode and pendingTrackIndex across the write-settings screen and the storage
 * prompt, and the trackInfo fields hold the track-info dialog's contents across recreation.
 */
package com.mivorio.dev396765.app378077;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio68976 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions through
     * LocalBroadcastManager, so it only hears broadcasts sent inside this app's process. It is
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Listens for the five AudioService actions registered in onStart. The service is shared with
     * other screens, so every broadcast is first filtered through isPlayingThisPlaylist. When the
     * service holds another playlist, this activity's title, time and buttons are left alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum name. A missing STATE extra makes it throw
                // NullPointerException and an unknown name throws IllegalArgumentException, and
                // either exception escapes onReceive.
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    // A new track is starting. The title comes from the service, the pause button
                    // is shown, the time display starts blinking, and the seek bar and clock are
                    // reset to 0:00 so the previous track's position is not left on screen.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null)
                        {
                            timeBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // syncPlaybackUi reads the real position and restarts progressRunnable, which
                    // keeps ticking only while the service reports playing. The blinker is started
                    // here as in Preparing.
                    case Playing:
                    {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null)
                        {
                            timeBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // The blinker is stopped and the time view forced visible, because the blink
                    // may have stopped on its invisible phase. This keeps the frozen position
                    // readable while paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                        {
                            timeBlinker.stop();
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // seekBar is cleared in onStop, so it is looked up again here before being
                    // reset. A stop returns both the bar and the clock to 0:00.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null)
                        {
                            timeBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Only a real track title is blanked on stop. If the title is already the
                        // no_track placeholder it is kept, so the screen does not go empty when
                        // nothing was loaded.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                }
                // Every state change redraws the whole list so each row's playback indicator
                // follows the service. recyclerView is used without a check because this receiver
                // is registered in onStart, after onCreate has assigned it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action))
            {
                // When the seek bar exists the position goes to both the bar and the clock;
                // otherwise only the clock changes. The extra defaults to 0, so a broadcast
                // without it resets both to the start.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String position = TimeFormatter.format(seekPosition);
                    setTimeText(position);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    String position = TimeFormatter.format(seekPosition);
                    setTimeText(position);
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track string. While the service is stopped,
                // a real title already on screen is replaced by an empty string, matching the
                // Stopped branch. For example, "Other" arriving after a stop while the title shows
                // "Song" clears the title, but an empty text still shows no_track.
                String statusText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0)
                {
                    statusText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (Radio68976.this.statusText != null && !Radio68976.this.statusText.equals(getString(R.string.no_track)))
                    {
                        statusText = "";
                    }
                }
                setTitleText(statusText);
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title line. A broadcast without a message leaves the current
                // title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles results from Radio68976_PlaylistManager. LOADED and EXPANDED both install the
     * manager's current playlist, and LOADED also saves it. NOT_LOADED falls back to expanding
     * from resources. EXPANDED, or an expanding error, ends the refresh animation that
     * refreshPlaylist started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, so it compares the service against the
                // old list. It is true when the service has no playlist yet or already holds this
                // one. Only then is the service switched to the fresh object below, so playback of
                // another playlist is not taken over.
                boolean currentTracksArePlaylistTracks = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    currentTracksArePlaylistTracks = true;
                }
                // A reloaded playlist always starts with repeat OFF. Shuffle follows
                // currentPlaybackOrder, which prefers the stored PLAYLIST_MODE preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                Playlist freshPlaylist = Radio68976_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points to freshPlaylist here. syncServicePlaylist therefore
                    // compares the service's list against the new one, and copies the service's
                    // current track index and playback state into it before the list is drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved back through savePlaylist, which also publishes it
                    // as the manager's current playlist. The EXPANDED branch does not save here;
                    // refreshPlaylist sets SAVE_AFTER_EXPANDING on its request instead.
                    savePlaylist();
                    if (currentTracksArePlaylistTracks)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the controls are resynced. If the service is paused on this
                    // playlist, the blinker is stopped so the paused position does not flash.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (timeBlinker != null)
                            {
                                timeBlinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean currentTracksArePlaylistTracks = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    currentTracksArePlaylistTracks = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                Playlist freshPlaylist = Radio68976_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (currentTracksArePlaylistTracks)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation is hidden even when the manager had no playlist to hand over, so
                // an expand that produced nothing does not leave the refresh spinner running.
                hideRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist can be used, the list is rebuilt by expanding from the
                // resource arrays, which also starts the refresh animation.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Of
                    // the three errors, only ERROR_EXPANDING has a visible effect: it stops the
                    // refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist. It reconciles cache-service entries with files on disk,
     * storage state and the service's playback state. It returns a Boolean saying whether any entry
     * changed, so the list is redrawn only when needed. owner must be assigned before execute(),
     * because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio68976 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;
            Playlist playlist = owner.playlist;
            AudioService currentService = owner.audioService;
            // Without a bound cache service the pass does nothing and returns false, so
            // onPostExecute does not redraw.
            if (playlist != null && owner.audioCacheService != null)
            {
                // Storage and network state are sampled once per pass, not once per item.
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null)
                {
                    // When the service plays some other playlist, currentTrack is the empty item,
                    // and the later checks also require currentTracksArePlaylistTracks. So no row
                    // of this list receives a playback status, and leftover PLAYING or STREAMING
                    // rows are reset to STOPPED instead.
                    boolean currentTracksArePlaylistTracks = playlist.isSamePlaylist(currentService.getPlaylist());
                    AudioItem currentTrack = currentTracksArePlaylistTracks ? currentService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        // onStop calls cancel(true), and this check ends the loop at the next
                        // item. AsyncTask then runs onCancelled instead of onPostExecute, so
                        // partial results do not redraw the list.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String trackUrl = item.uri;
                            boolean playlistTrackMatchesCurrent = item.isSameAs(currentTrack);
                            if (owner.audioCacheService.hasItem(trackUrl))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                                // A stored entry stays cached only while storage is readable and
                                // its file still exists; otherwise it is marked uncached.
                                if (cacheItem.cached)
                                {
                                    if (!storageReadable || !owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemCached(trackUrl, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is promoted to cached only on readable
                                    // storage with the file present. Otherwise it falls back to
                                    // NONE. Either way the row changed.
                                    if (storageReadable && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemCached(trackUrl, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Pick up in-progress downloads
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are handed back to the cache service only when
                                // NetworkState allows downloads and the item is a downloadable
                                // file rather than a live stream. Re-queuing does not set updated,
                                // because this code leaves the row's status unchanged.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!currentTracksArePlaylistTracks || !playlistTrackMatchesCurrent)
                                    {
                                        owner.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's status is written whether or not hasItem was
                            // true. Playing gives STREAMING or PLAYING depending on isStreaming,
                            // paused gives PAUSED, and a stopped service writes nothing. Because
                            // the status is rewritten on each pass, any pass made while this
                            // list's track is playing or paused returns true and redraws the list.
                            if (currentTracksArePlaylistTracks &&  playlistTrackMatchesCurrent)
                            {
                                if (currentService.isPlaying())
                                {
                                    if (currentService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else
                                if (currentService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no bound audio service only the file and storage reconciliation runs. No
                    // playback statuses are written.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String trackUrl = item.uri;
                            if (owner.audioCacheService.hasItem(trackUrl))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached)
                                {
                                    if (!storageReadable || !owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemCached(trackUrl, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReadable && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemCached(trackUrl, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            if (!isCancelled())
            {
                // result is the Boolean autoboxed from doInBackground's return. The adapter is
                // notified only when some entry changed.
                boolean updated = (Boolean) result;
                if (updated)
                {
                    // Update list
                    if (owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Resolves a cache entry's file name to a full path through the cache service and checks that
     * the file exists. It returns false when the cache service is not bound or the name is null or
     * empty, and CacheSyncTask treats that as a missing file. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * list neither matches nor is the same playlist, it returns without touching the service.
     * Otherwise the index comes from the service's own list when that index still points at the
     * service's current item; failing that, newPlaylist is searched by item, then by URI, and a
     * valid result is set on newPlaylist. For example, with service index -1 and the current item
     * found at position 5, newPlaylist gets current index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // playlist is the field. Both receiver callers assign freshPlaylist to it first,
                // so in practice this compares against newPlaylist itself.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int serviceSelectedIndex = servicePlaylist.getCurrentIndex();
                    if (serviceSelectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceSelectedIndex), audioService.getCurrentItem()))
                    {
                        // Try to find index of current track in updated playlist
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            serviceSelectedIndex = newPlaylist.indexOf(currentTrack);
                            if (serviceSelectedIndex == -1)
                            {
                                serviceSelectedIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            serviceSelectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceSelectedIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceSelectedIndex);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, even when the
                // index step above was skipped because the lists already match.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service has no playlist, the new list is handed over without the index and
            // state steps.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private String formatNowPlaying(AudioItem item)
    {
        // Builds the share text for one item. For example, title "Song", artist "A" and year
        // "1999" give "Song (A, 1999)". A shareable URL is appended after a space, and a non-empty
        // result is wrapped in the listening_to string.
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Title (...)
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        // Title (Artist, Album, Year)
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        // Title (Album, Year)
                        nowPlaying += album;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        // Title (Year)
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Only remote items get their URI appended, so a titled asset shares just its
                // formatted title.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // Without a title the raw URI is the whole text, remote or not. An item with
                // neither a title nor a URI yields an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty result stays empty instead of becoming listening_to with a blank argument. Both
        // share paths then substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private static String analyticsEventName()
    {
        // Lower-cases the literal and adds a suffix, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    //--------------------------------------------------------------------------

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Last text passed to setTitleText. The receivers compare it with no_track to decide whether a
     * stop should blank the title, and it is saved and restored with the instance state.
     */
    private String statusText;

    private int toolbarColor;

    private Playlist playlist;
    /**
     * Request code of a ringtone, notification or alarm action that is waiting on a permission.
     * Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM in setWithPermission
     * and onRequestPermissionsResult. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode. Both are set together, and both are reset to
     * -1 together whenever a request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private AudioService audioService;
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService in onStart and playTrack, and serviceBound once the
     * connection arrives. onStop unbinds when either is set, so a bind still in progress is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the entries added in onCreateTrackMenu and the matching cases in
     * onContextItemSelected. Only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Blink phase flipped by timeBlinker's runnable. It decides whether the next tick shows or
     * hides the time.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and the service consumes it and
     * resets it to -1, so the track is started at most once per launch.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder exposes the service through serviceRef. The null checks below cover a
            // get() that returns null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.stop();
                        }
                    }
                }
            }

            if (playlist == null || audioService == null)
            {
                return;
            }

            // There are three cases. If the service already holds a non-empty copy of this
            // playlist, the activity adopts the service's object so index and state changes are
            // shared, and the adapter is pointed at it. If it holds a different non-empty
            // playlist, nothing is handed over and that playback is left alone. If it holds none
            // or an empty one, this activity's playlist is given to it. Autoplay is turned off in
            // both handover cases.
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // A pending autoplay is consumed here when the service connects after the playlist
            // exists. An explicit track wins over the autoPlayPending flag, which starts track 0.
            if (autoPlayTrack >= 0)
            {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    //--------------------------------------------------------------------------

    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set by bindService and audioCacheService when cacheConnection connects. While
     * audioCacheService is null, the context-menu actions fall back to sending intents to
     * AudioCacheService.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // Each connection names the cache files, requests a load and starts a fresh
            // CacheSyncTask. onStop cancels that task.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68976_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio68976.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            loadTask = null;
        }
    };

    //--------------------------------------------------------------------------

    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the time view between visible and invisible using timeBlinkOn. The
            // start and stop calls in the receivers and in onDestroy control when it runs.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((timeBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service position and reschedules itself 1000 ms later only while the
            // service reports playing. The loop therefore ends by itself after a pause or stop,
            // and syncPlaybackUi restarts it. A position of -1 means none and shows 0:00; the seek
            // bar is then given -1, which a SeekBar clamps to its minimum.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String sPosition = TimeFormatter.format(position);
                        setTimeText(sPosition);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String sPosition = TimeFormatter.format(position);
                        setTimeText(sPosition);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Without a seek bar the loop posts on the time view instead. setTimeText
                        // has just looked that view up.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    //--------------------------------------------------------------------------

    private void setWithPermission(int requestCode, int trackIndex)
    {
        // Records the pending action first so the permission callbacks can finish it later.
        // Without WRITE_EXTERNAL_STORAGE, the request goes either through an explanation dialog or
        // straight to the system prompt, and the answer arrives in onRequestPermissionsResult
        // under the same code. With the permission, codes 1, 2 and 3 are applied at once as
        // ringtone, notification or alarm, and the pending values are cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog answers later, so the request uses the stored
                                        // pendingRequestCode rather than the parameter.
                                        ActivityCompat.requestPermissions(Radio68976.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(Radio68976.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //--------------------------------------------------------------------------

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load Radio68976_playlist.json, passing maxAgeMillis
        // as the MAX_AGE_MILLISECS extra. Callers pass one day (86400000 ms) or 0. The outcome is
        // handled by PlaylistManagerReceiver's LOADED and NOT_LOADED branches.
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.action.LOAD", null, this, Radio68976_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68976_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    //--------------------------------------------------------------------------

    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is open; OK and cancel clear it. It is saved in
     * instance state and, with the trackInfo fields below, lets onPrepareDialog refill a dialog
     * recreated after rotation.
     */
    boolean showingTrackInfo;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * trackInfoScrollY and the trackInfo strings are the dialog's contents. They are set just
     * before showDialog(2), read by onPrepareDialog, and saved to and restored from the instance
     * state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved in instance
     * state so the fetch starts again after recreation. pendingTask is the running fetch,
     * cancelled when that dialog is cancelled or in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask2 pendingTask;
    /**
     * URL of the last stream whose info request failed. isNewHtml compares against it, so that URL
     * gets empty info instead of another request. volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    private TrackInfoTask loadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu replays it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction keeps the refresh item in the menu. playlistExpandable comes from
     * Playlist.isExpandable and decides two things: whether the playlist is loaded or expanded
     * through the manager instead of built from resources, and whether onRestart and onStop talk
     * to the manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean shareMenuShown = true;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private void setPlaybackOrder(Playlist.ShuffleMode newPlaybackOrder, String message)
    {
        // Writes the shuffle mode to the activity's playlist, to the service's playlist (which may
        // be a different object) and to the PLAYLIST_MODE preference. currentPlaybackOrder reads
        // that preference first, so the choice survives reloads and rebuilds. commit writes
        // synchronously.
        if (playlist != null)
        {
            playlist.shuffleMode = newPlaybackOrder;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newPlaybackOrder;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", newPlaybackOrder.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
    {
        // Sets repeat on the service and on the activity's playlist, and stores it under
        // REPEAT_MODE. The reload and rebuild paths in this class set repeat to OFF without
        // reading that preference.
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", newRepeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler
            , DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers back or an outside tap, which press neither button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, handler)
                .setNegativeButton(R.string.cancel_button, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean nowPlaying)
    {
        // Exactly one of play and pause is visible. Pause shows only when nowPlaying is true and
        // the service holds this playlist, so playback of another list leaves the play button up.
        // The views are looked up lazily because the controls come from a ViewStub inflated in
        // onCreate.
        boolean isPlaying = nowPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // False for null and for the URL that failed last. For example, after a failure for URL U,
        // isNewHtml(U) is false and the next request for U shows empty info without starting
        // StreamInfoTask.
        return (html != null && !html.equals(lastBadHtml));
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
    {
        // Clears the pending fetch and posts the rest to the handler, which was created with the
        // activity on the UI thread, so the dialog work runs there whichever thread the callback
        // used. When the stream reports a current song, it is appended to the title after two line
        // separators: title Station and song Tune become Station, a blank line, then Tune. Artist,
        // album and year are emptied for stream info.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    trackInfoTitle = (info != null && info.getSongTitle().length() > 0)
                            ? (item.title + nl + nl + info.getSongTitle())
                            : item.title;
                    String shoutcastInfoFormatted = "";
                    // getEmptyStreamInfo is compared by identity. For that sentinel, or for null,
                    // the title falls back to the item title and the statistics section stays
                    // empty, which hides it in onPrepareDialog.
                    if (info != null && info != TrackMetadata2.getEmptyStreamInfo())
                    {
                        shoutcastInfoFormatted +=
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfoFormatted;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    @Override protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track-info view, and trackInfoView is kept so onPrepareDialog and
        // onSaveInstanceState can reach its fields. Dialog 3 is the indeterminate progress shown
        // while info is fetched.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only does work while a fetch is pending. The task is
                        // cancelled with interruption and the dialog removed, so the next
                        // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new
                        // fetch.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, including when the activity restores it after
        // recreation. For dialog 2 every section is filled from the trackInfo fields; for dialog 3
        // the fetch itself is started here.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Each section's heading, divider and text are shown together when its field is
                // non-empty and hidden together otherwise, so an empty album leaves no heading
                // behind.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeader != null) { artistHeader.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (artistHeader != null) { artistHeader.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeader != null) { albumHeader.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (albumHeader != null) { albumHeader.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeader != null) { yearHeader.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (yearHeader != null) { yearHeader.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }
                    View shoutHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutHeader != null) { shoutHeader.setVisibility(View.VISIBLE); }
                        if (shoutLine != null) { shoutLine.setVisibility(View.VISIBLE); }
                        if (shoutText != null) { shoutText.setText(trackInfoShoutcast); shoutText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (shoutHeader != null) { shoutHeader.setVisibility(View.GONE); }
                        if (shoutLine != null) { shoutLine.setVisibility(View.GONE); }
                        if (shoutText != null) { shoutText.setVisibility(View.GONE); }
                    }
                    View descHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descHeader != null) { descHeader.setVisibility(View.VISIBLE); }
                        if (descLine != null) { descLine.setVisibility(View.VISIBLE); }
                        if (descText != null)
                        {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new text has been laid out,
                                // restoring the offset captured in onSaveInstanceState.
                                scrollView.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descHeader != null) { descHeader.setVisibility(View.GONE); }
                        if (descLine != null) { descLine.setVisibility(View.GONE); }
                        if (descText != null) { descText.setVisibility(View.GONE); }
                    }
                }
                break;
            }
            case 3:
            {
                // pendingItem is set by the TRACKINFO menu case or restored from instance state. A
                // null item shows a placeholder dialog instead.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        // Live streams go through StreamInfoTask unless this URL failed last time,
                        // in which case empty info is shown at once. Success clears loadTask and
                        // shows the info; an error only records the URL in lastBadHtml.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 info) {
                                    loadTask = null;
                                    showTrackInfo(item, info);
                                    Analytics.trackEvent("Radio", "Show Track Info", "Stream Info");
                                }

                                @Override
                                public void onError(String url, int code) {
                                    lastBadHtml = url;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // Files use MetadataCallback. Artist, album and year come from the
                        // metadata, or are blank when it is null, and the statistics section is
                        // left empty.
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        if (item.isAsset())
                        {
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            pendingTask = task;
                            try
                            {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist's folder. For example,
                                // folder music and URI a.mp3 open music/a.mp3, while an empty or
                                // null folder opens the URI as it is.
                                String assetsPrefix = playlist != null ? playlist.folder : null;
                                if (assetsPrefix != null && !"".equals(assetsPrefix))
                                {
                                    filename = assetsPrefix + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // info dialog opens anyway with local_file_read_error under the
                                // title, so the flow does not stop on the progress dialog.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                            String nl = System.getProperty("line.separator");
                                            String title = item.title + nl + nl + getString(R.string.local_file_read_error);
                                            String artist = "";
                                            String album = "";
                                            String year = "";
                                            String shoutcastInfo = "";
                                            String description = item.description;
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = shoutcastInfo;
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            Analytics.trackEvent("Radio", "Show Track Info", "Error (Local I/O Exception)");
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other files are fetched by RemoteInfoTask from the item's URI and
                            // report to the same callback.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // With no item, the info dialog shows the fixed no_info texts.
                        // no_info_description is formatted with two line separators.
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                                String nl = System.getProperty("line.separator");
                                String title = getString(R.string.no_info_title);
                                String artist = "";
                                String album = "";
                                String year = "";
                                String shoutcastInfo = getString(R.string.no_info_shoutcast);
                                String description = getString(R.string.no_info_description, nl, nl);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = shoutcastInfo;
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    //--------------------------------------------------------------------------

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio68976_activity_title);
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override public String[] getParentClassNamesArray()
    {
        // Parent navigation class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override protected boolean isParentReachable()
    {
        // Delegates to one ParentChecker shared by all instances, with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override protected void setContentView()
    {
        // audio_main must contain the music_controls stub, the recycler view and contentAdLayout,
        // since onCreate looks them all up.
        setContentView(R.layout.audio_main);
    }
    
    //--------------------------------------------------------------------------

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position and playlist state while the activity is still intact. It
        // also clears retainingConfig, which onRetainCustomNonConfigurationInstance sets.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the instance is kept across a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are revisited. An EXPANDED status re-runs the expansion, and a
        // SAVED status reloads the saved file with the one-day maximum age.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Radio68976_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onStart()
    {
        super.onStart();

        // playerMode is read again from the stored preference on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start, and serviceBinding blocks a second bind while
        // the first is pending. The PLAYER_TYPE extra carries the same value that is set on the
        // service's playerType elsewhere in this class.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's return value, so it is true as soon as binding is
            // accepted, before cacheConnection runs.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so repeated starts never register a receiver twice.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Always sync with audio service state, just in case
        syncPlaybackUi();
    }

    @Override protected void onStop()
    {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding. Then it
        // cancels the cache pass, unbinds both services and unregisters all three receivers.
        if (playlistExpandable)
        {
            if (!Radio68976_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            // Clearing both flags lets the next onStart bind again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped so later updates look them up again. A null titleView
        // also makes syncPlaybackUi rewrite the title from the service.
        titleView = null;
        seekBar = null;
        // syncPlaybackUi in onStart and onServiceConnected restarts the progress loop.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        hideRefreshAnimation();
    }

    @Override protected void onDestroy()
    {
        // A track-info fetch still running is cancelled with interruption, and the pending item
        // and service reference are dropped.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink runs while playing, so it is stopped here.
        if (timeBlinker != null)
        {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded into contentAdLayout again when the base class signals a delayed ad
        // load.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 means no colour was extracted. The control bar then keeps its background, and
        // applyThemeColors falls back to the theme.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controlBar = ((LinearLayout) findViewById(R.id.music_controls));
            if (controlBar != null)
            {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    private void applyThemeColors(int accentColor)
    {
        // With -1, themeColor comes from the toolbar_theme attribute's style, or keeps its
        // previous value when the attribute is missing. The accent is derived from the same style,
        // with themeColor as fallback. Play, pause, stop, title and time are all tinted with
        // themeColor.
        if (accentColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                int themeResId = ThemeUtils.getThemeStyle(this, toolbarThemeResId);
                themeColor = ThemeUtils.getPrimaryColor(themeResId);
            }
        }
        else
        {
            themeColor = accentColor;
        }
        themeAccentColor = themeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), themeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleDisplay = (TextView) findViewById(R.id.track_title);
        if (titleDisplay != null)
        {
            titleDisplay.setTextColor(themeColor);
        }
        TextView timeDisplay = (TextView) findViewById(R.id.time_current);
        if (timeDisplay != null)
        {
            timeDisplay.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play first sets the service's playlist to this one, whatever it held before. It then
            // starts playback at the playlist's current index, or at 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68976");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it holds this playlist. Otherwise only
            // the local selection moves and the list is redrawn, without starting playback.
            // isPlayingThisPlaylist guarantees audioService is not null in the service branch.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored order rather than
            // the playlist's field, so it agrees with currentPlaybackOrder.
            if (currentPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or a
            // null mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // False when either the service or the playlist is missing; otherwise isSamePlaylist
        // decides.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setAsRingtone(int trackIndex, int type)
    {
        // Shows a toast and stops if external storage is not mounted, there is no playlist, the
        // index is invalid, the item is a live stream, or a ringtone is requested on a device
        // without a phone radio. Otherwise SetRingtoneService receives the item, the playlist
        // folder and the RingtoneManager type. So on a device without a phone radio a notification
        // sound is allowed, but a ringtone is not.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null)
            {
                AudioItem item = (currentPlaylist.isValidIndex(trackIndex)) ? currentPlaylist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String text)
    {
        // One Toast is reused and its text replaced, so quick repeated toggles update a single
        // message.
        if (text != null && text.length() > 0)
        {
            if (toast ==  null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override public final void onTrackClick(int trackIndex)
    {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68976");
    }

    @Override public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry carries the action as its group id and the track index as its item id, and
        // onContextItemSelected reads both back. Track info needs a non-null item. The other
        // entries depend only on a valid index and their enabled flags, and ringtone also needs a
        // phone radio.
        Playlist currentPlaylist = playlist;
        boolean validIndex = (currentPlaylist != null) && currentPlaylist.isValidIndex(trackIndex);
        if (validIndex)
        {
            AudioItem item = currentPlaylist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACKINFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio())
            {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite is checked only from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;  // Permission is automatically granted prior to Marshmallow
        }
    }

    private void refreshPlaylist()
    {
        // A placeholder playlist with the same path, id and modes is published as the manager's
        // current playlist. The manager is then asked to expand the four resource arrays and save
        // to Radio68976_playlist.json afterwards. The result comes back through
        // PlaylistManagerReceiver's EXPANDED or ERROR branch, which ends the animation started
        // here.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68976_PlaylistManager.class);
        Playlist.PlaylistBuilder placeholderBuilder = new Playlist.PlaylistBuilder(this);
        placeholderBuilder.path = "Radio68976/radio_playlist_378077_396765_68976";
        placeholderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        placeholderBuilder.shuffleMode = currentPlaybackOrder();
        placeholderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        placeholderBuilder.id = getClass().getName();
        Playlist placeholderPlaylist = placeholderBuilder.build();
        Radio68976_PlaylistManager.setCurrentPlaylist(placeholderPlaylist);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68976_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68976_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68976_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68976_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68976_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created on the first call and reused afterwards with the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68976));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaylistPosition into the activity's own preferences; 0
            // is the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay is honoured only when the service is stopped, or paused on another
        // playlist, so a list already playing or paused here is not restarted. The request is
        // cleared either way. For example, AutoPlayTrack 2 while this playlist is paused does not
        // call playTrack and just resets autoPlayTrack to -1.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
            if (autoPlayPending)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shared-preferences file holding PLAYLIST_MODE and REPEAT_MODE. List position and player
        // state go to getPreferences instead.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentPlaybackOrder()
    {
        // The stored preference wins. Without one, the playlist's mode is used, then the
        // service's, then SEQUENTIAL. valueOf throws IllegalArgumentException on a stored name
        // that is not a ShuffleMode constant.
        String storedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playbackOrder = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
        if (playbackOrder == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    private void playTrack(int trackIndex)
    {
        // The index is set even when the adapter or service is missing, so the selection moves
        // regardless.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter, so recyclerView must exist. A missing adapter or
        // item means nothing is sent to the service.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping titleView makes syncPlaybackUi, or the next setTitleText, fetch the view
            // again and rewrite the title from the service. When the service is not bound, the
            // play intent is reused to bind it again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlaybackUi();
            }
        }
    }

    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // The first completely visible row is saved, or 0 when none is. The playlist's current
            // index and playback state name are stored with it.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
            {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", firstItem);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts
        // as none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String ringtoneTypeName(int type)
    {
        int stringId;
        // Maps the three RingtoneManager types to display names. Any other type throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void showRefreshAnimation()
    {
        // If the menu is built, the refresh item is expanded at once. Otherwise
        // startProgressWhenReady asks onCreateOptionsMenu to do it.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAnimation()
    {
        // Also clears startProgressWhenReady, so a request made before the menu existed is not
        // replayed.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, share is pinned as an action with its icon; otherwise it is removed. Refresh
        // stays only when needRefreshAction is set, and a deferred animation starts as soon as
        // refreshItem is known.
        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:

                String shareText = "";
                // Sharing prefers the service's now-playing text unless it is no_track, followed
                // by the current item's URI when that item is remote. For example, text Song and a
                // remote URI U give listening_to(Song), a space, then U. Without a service track,
                // the playlist's current item is formatted instead, and an empty result falls back
                // to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0)
                    {
                        if (!nowPlaying.equals(getString(R.string.no_track)))
                        {
                            shareText += getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        final String nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                        if (nowPlaying != null && nowPlaying.length() > 0)
                        {
                            shareText += nowPlaying;
                        }
                    }
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68976");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Shuffle items leave handled false, so after the change the item also goes to
            // super.onOptionsItemSelected, whose answer is returned.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                // Repeat items count as handled only when a playlist exists. Otherwise they fall
                // through to super without any change.
                if (playlist != null) { handled = true; setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); } else { handled = false; }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) { handled = true; setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); } else { handled = false; }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) { handled = true; setRepeatMode(Playlist.RepeatMode.OFF, null); } else { handled = false; }
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Group ids used in the track context menu. onContextItemSelected switches on them, while the
     * item id holds the track index.
     */
    private static final int MENU_GROUP_TRACKINFO = 6;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3; 
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE = 19;

    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track, so the item is left to the superclass.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId())
        {
            case MENU_GROUP_TRACKINFO:
                // Sets pendingItem; showDialog(3) then shows the progress dialog, and its
                // onPrepareDialog starts the fetch.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                // Ringtone, notification and alarm each run in two steps. First comes the
                // WRITE_SETTINGS grant, through the system settings screen if needed, then the
                // storage permission inside setWithPermission. Codes 1, 2 and 3 identify the type
                // through both steps.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String shareText = formatNowPlaying(audioItem);
                            // formatNowPlaying returns an empty string when the item has neither a
                            // title nor a URI, and the app name is shared instead.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The play intent is wrapped in a PendingIntent so the cache service can
                        // start playback after the download. It carries the track index, playlist
                        // id, manager prefix, title and a second PendingIntent that reloads the
                        // playlist file. Each PendingIntent gets its own IdGenerator request code,
                        // because PendingIntents with equal intents and request codes resolve to
                        // the same one.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String audioTrackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                        {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68976_PlaylistManager.getActionPrefix());
                        if (audioTrackTitle != null && !audioTrackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", audioTrackTitle);
                        }
                        Intent loadIntent = Radio68976_PlaylistManager.createLoadIntent(this, "Radio68976_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null)
                        {
                            // When the cache service is unbound, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, intent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", intent);
                                startService(serviceIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68976");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Downloads without playback. The intent fallback sets AUTOPLAY to false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; this case has no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68976");
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_RESET_PROGRESS:
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    // For the track in play, the player is released before its progress is zeroed.
                    // Any other track just has its stored progress set to 0. The list is redrawn
                    // only when something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            reset = true;
                        }
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when the service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its conditions skipped the work.
        return true;
    }

    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex)
    {
        // Records the pending action, explains the request, then opens the system WRITE_SETTINGS
        // screen for this package with request code 50, and onActivityResult continues from there.
        // Any button other than OK, or cancelling, clears the pending values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 comes from requestWriteSettingsThenSet. If writing is now allowed and an
        // action is pending, the flow moves on to the storage-permission step; otherwise the
        // pending action is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    //--------------------------------------------------------------------------

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each of codes 1, 2 and 3 applies its type to pendingTrackIndex when the first result is
        // a grant. The pending values are cleared after every result, including codes passed to
        // the superclass.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //--------------------------------------------------------------------------

    private void savePlaylist()
    {
        // The in-memory playlist is published through setCurrentPlaylist before the SAVE intent is
        // sent; the intent itself carries only the file name.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68976.PlaylistManager.action.SAVE", null, this, Radio68976_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68976_playlist.json");
        Radio68976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //--------------------------------------------------------------------------

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves what onCreate needs to rebuild the track-info flow: the item still being fetched,
        // the last failed URL, whether the dialog is open, and its text and live scroll offset.
        // The refresh flags and the title text are saved too. The keys must match the reads in
        // onCreate.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restoring happens in onCreate, which reads the saved Bundle directly.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //--------------------------------------------------------------------------

    @Override public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. The broadcast manager is needed by onStart, the controls stub is
        // inflated before the buttons are looked up, and recyclerView and layoutManager must exist
        // before refreshList or any receiver runs.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68976_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean showedTrackInfo = false;
        if (savedInstanceState != null)
        {
            // A restored pendingItem sets showedTrackInfo, which changes the load age below, and a
            // restored title is shown immediately.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is consumed later by onServiceConnected or refreshList; -1 means no
            // autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the playlist is obtained now. Expandable playlists are loaded
        // through the manager with the refresh action enabled; others are built from the four
        // resource arrays and shown at once. When the manager is busy, the result arrives through
        // PlaylistManagerReceiver, and expandability is recomputed only on a fresh start because
        // saved state already holds it.
        if (!Radio68976_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68976_track_types, R.array.Radio68976_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Normally the load passes a maximum age of one day (86400000 ms). When a
                // track-info dialog is open or being fetched, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !showedTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68976/radio_playlist_378077_396765_68976";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68976_track_files, R.array.Radio68976_track_titles, R.array.Radio68976_track_descriptions, R.array.Radio68976_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68976_track_types, R.array.Radio68976_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio68976_PlaylistManager.isExpanding(this))
            {
                showRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's colours; onToolbarSwatchReady can
        // apply extracted ones later.
        applyThemeColors(-1);
    }

    private void setTimeText(String time)
    {
        // The view is looked up lazily because onStop and playTrack drop cached view references.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTitleText(String statusText)
    {
        // statusText is recorded even when the title view is missing, so it is still saved and
        // compared by the receivers.
        this.statusText = statusText;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    private void syncPlaybackUi()
    {
        // Does nothing unless the service holds this playlist. The title is rewritten only when
        // titleView is null, which happens after onStop or playTrack, so a title already on screen
        // is not overwritten here. The progress loop restarts by removing any pending
        // progressRunnable from the time view before posting it again.
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean isActive = audioService.hasTrack();
            if (isActive)
            {
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none, shown as 0:00.
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // The buttons follow the service's isPlaying whether or not it has a track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

}
