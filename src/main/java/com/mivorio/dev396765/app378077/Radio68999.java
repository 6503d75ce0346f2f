/*
 * Drives an Android screen that lists audio tracks and streams, plays them through a bound
 * AudioService and keeps cache records in step through a bound AudioCacheService. The playlist is
 * built from resource arrays, either here or by the Radio68999_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback changes come back the
 * same way to AudioServiceReceiver, which updates the title, time, seek bar and buttons. onStart
 * binds both services and registers the receivers, and onStop undoes both. A per-track context
 * menu shows track info, shares a track, or sets it as a ringtone after permission checks.
 */
package com.mivorio.dev396765.app378077;

import android.Manifest;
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

/**
 * The activity is the click listener for the bottom-bar controls and also the track click and
 * track menu listener for AudioListAdapter, which is why refreshAdapter passes this three times
 * when it builds the adapter.
 */
public class Radio68999 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Lower-cases the literal and appends the suffix, so the result is "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the label used inside the toast messages. Any value other
     * than the three handled types throws IllegalArgumentException. Callers therefore pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, which is what the switch in
     * requestRingtonePermission and the three cases in onRequestPermissionsResult supply.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A null TelephonyManager counts as telephony being present. Only a device that reports
     * PHONE_TYPE_NONE returns false, and that result blocks the ringtone type in setAsRingtone and
     * hides the ringtone entry in onCreateTrackMenu.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in a fixed order: external storage must be mounted, a playlist must exist, the
     * position must be valid and the item must not be a live stream. Each failed check shows its
     * own long toast and stops. When all checks pass, the item, the playlist folder and the type
     * go to SetRingtoneService through startService. Its outcome is announced on the RINGTONE_SET
     * and ERROR actions that SetRingtoneReceiver is registered for in onStart.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != this.playlist) {
                AudioItem item = null;

                // An out-of-range position leaves item null, which leads to the
                // error_could_not_get_selected_item toast rather than an exception from getItem.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These two values are joined with "/" to form builder.path, both when onCreate builds the
     * list directly from resources and when expandPlaylist hands a blank playlist to the manager.
     */
    private static final String EXPANDED_PATH = "Radio68999";
    private static final String EXPANDED_FILENAME = "radio_playlist_378077_396765_68999";


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Registered in onStart on the local broadcast manager for five playback actions and
     * unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Any broadcast is ignored unless the service is currently on this screen's playlist.
            // Without this early return, a track from another playlist would overwrite this
            // screen's title, time and buttons.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                // Enum.valueOf throws for a null or unknown name, so the STATE extra has to carry
                // the exact name of a PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing means a new track is loading. The title is taken from the service,
                    // the pause button is shown, the seek bar and time are reset to zero, and any
                    // blinking is stopped with the time forced VISIBLE, because the blink may have
                    // left it INVISIBLE.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (repeatingTimer != null) {
                            if (timeCurrentView != null) {
                                repeatingTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    case Playing:
                        // updatePlaybackUi restarts the one-second position polling. Stopping the
                        // blink timer and forcing the time VISIBLE ends the blinking that began
                        // when the state was Paused.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (repeatingTimer != null && timeCurrentView != null) {
                            repeatingTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // While paused, the blink timer toggles the time view on each tick, and the
                    // last position stays frozen in the text.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (repeatingTimer != null) {
                            repeatingTimer.start();
                        }

                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again before the
                        // reset. If the layout has no seek bar, only the time text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (repeatingTimer != null && timeCurrentView != null) {
                            repeatingTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it holds something other than the
                        // no_track text. A title that already reads no_track is left as it is, so
                        // a stop does not blank that message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row can show the new play state.
                // recyclerView is assigned in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is replaced by
                // "" when the service reports Stopped and the title still shows something other
                // than no_track, so a stopped player does not keep showing a track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (Radio68999.this.audioService != null
                        && Radio68999.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                Radio68999.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio68999.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests that this activity sends to
     * Radio68999_PlaylistManager. The new list itself is taken from the manager's static
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                // wasPlaying is computed before the playlist field is replaced. It is true when
                // the service has no playlist or has one that isSamePlaylist says matches the old
                // field value, and in that case the service is handed the new instance below.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded list always gets repeat mode OFF. Its shuffle mode comes from
                // getPlaylistMode, so a shuffle choice stored in preferences survives a reload,
                // while the repeat mode does not.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if ((loadedPlaylist = Radio68999_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging runs before refreshAdapter, so the list is bound after the current
                    // index and playback state have been carried over from the service.
                    // savePlaylist then republishes this instance as the manager's current
                    // playlist and writes it.
                    mergePlaylistStatus(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // After a reload while paused, the blink timer is started again, because the
                    // receiver may have been registered after the Paused broadcast was sent.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (repeatingTimer != null) {
                                repeatingTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the list is rebuilt from the resource
                // arrays through the EXPAND request, which also shows the refresh indicator.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without an explicit save, since expandPlaylist
                // already asked the manager to save after expanding. The UI and blink updates are
                // also skipped, and the refresh indicator is hidden even when no playlist came
                // back.
                Playlist loadedPlaylist;
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if ((loadedPlaylist = Radio68999_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylistStatus(playlist);

                    refreshAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshIndicator();
            } else if ("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws. Of
                // the error kinds, only ERROR_EXPANDING changes the UI, by hiding the refresh
                // indicator that expandPlaylist showed.
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receiver fields are null while unregistered. onStart creates and registers a receiver only
     * when its field is null, and onStop unregisters it and sets the field back to null, so each
     * one is registered at most once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A new CacheSyncTask is started on every cache service connection. onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Reconciles each playlist item's cache record with the files on storage and with what the
     * audio service is doing, in the background. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * cacheConnection sets this field before calling execute. doInBackground reads
         * radio.playlist at once, so the task cannot run without it.
         */
        Radio68999 radio;

        @Override
        protected Object doInBackground(Object[] voids) {
            boolean modified = false;

            // The playlist and service references are read once, so the whole pass works on the
            // same objects even if the activity's fields are replaced while it runs.
            final Playlist list = radio.playlist;
            AudioService currentService = radio.audioService;
            if (list != null && radio.audioCacheService != null) {
                final String storageState = Environment.getExternalStorageState();
                // A read-only mount also counts as readable, because this pass only checks whether
                // files exist.
                final boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Read once per pass. It decides whether QUEUED items are handed back to the
                // download queue below.
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    // When the service is on another playlist, nowPlaying is an empty item, and
                    // the samePlaylist checks further down keep any item of this list from being
                    // marked as current.
                    final boolean samePlaylist = list.isSamePlaylist(currentService.getPlaylist());
                    final AudioItem nowPlaying = samePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    boolean queued;
                    boolean playing;

                    final int itemCount = list.size();

                    // isCancelled is part of the loop condition, so a cancel from onStop ends the
                    // pass after the current item rather than after the whole list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isNowPlaying = item.isSameAs(nowPlaying);

                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem status = radio.audioCacheService.getCacheItem(url);
                                // A cached flag survives only on readable storage with the file
                                // present. A DOWNLOADED record without the flag is promoted when
                                // both hold, and is reset to NONE otherwise.
                                if (status.cached) {
                                    if (!storageReadable || !radio.cachedFileExists(status.fileName)) {
                                        radio.audioCacheService.setItemCached(url, false);
                                        modified = true;
                                    }
                                } else {
                                    if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageReadable && radio.cachedFileExists(status.fileName)) {
                                            radio.audioCacheService.setItemCached(url, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState state = status.state;
                                queued = (state == CacheItem.CacheState.QUEUED);
                                playing = (state == CacheItem.CacheState.PLAYING);
                                boolean streaming = (state == CacheItem.CacheState.STREAMING);

                                // A QUEUED item is passed to queueDownload again only when
                                // downloads are allowed, the item is downloadable and it is not a
                                // live stream. When downloads are not allowed, the item reaches
                                // the else branch, where only PLAYING and STREAMING matter, so it
                                // keeps its QUEUED state.
                                if (downloadAllowed && queued) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING record on an item that the service is
                                    // not currently playing from this playlist is reset to STOPPED
                                    // and counted as a change.
                                    if (playing || streaming) {
                                        if (!samePlaylist || !isNowPlaying) {
                                            radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused. A
                            // stopped service leaves the record alone. This step runs even when
                            // the item's URL has no cache record.
                            if (samePlaylist && isNowPlaying) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (currentService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file and storage checks run. Queue and play
                    // states are left as they are.
                    final int itemCount = list.size();
                    for (int i = 0;
                            i < itemCount && !isCancelled();
                            i++) {
                        final AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem status = radio.audioCacheService.getCacheItem(url);
                                if (status.cached) {
                                    if (!storageReadable || !radio.cachedFileExists(status.fileName)) {
                                        radio.audioCacheService.setItemCached(url, false);
                                        modified = true;
                                    }
                                } else {
                                    if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageReadable && radio.cachedFileExists(status.fileName)) {
                                            radio.audioCacheService.setItemCached(url, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed into an Object because the task uses the raw AsyncTask type.
            // onPostExecute casts it back to Boolean.
            return new Boolean(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object param) {
            Boolean modified = (Boolean) param;

            // A task that was cancelled does not touch the list. Otherwise the adapter is notified
            // only when at least one record changed.
            if (!isCancelled()) {
                if (modified) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the URI of the last stream whose info lookup failed. isNewBadHtml compares against it
     * so a repeat request for that stream shows empty info without another network call. It is
     * saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * ringtoneAllowed, notificationAllowed and alarmAllowed start false. onCreateTrackMenu offers
     * the matching entries, and onContextItemSelected acts on them, only when the flag is true.
     */
    private boolean ringtoneAllowed = false;
    private String statusText;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private final Handler mainHandler = new Handler();
    /**
     * pendingPermissionRequest holds the menu group (1 to 3) of a ringtone action waiting on a
     * permission, and pendingPermissionTrack holds the track position. Both use -1 for none, and
     * every refusal, cancel or result resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new shuffle or repeat message replaces the one
     * on screen instead of queuing behind it.
     */
    private Toast toast = null;
    private boolean shareAllowed = true;

    /**
     * Null or empty messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns false for null. Otherwise it returns true unless the URI equals the last one that
     * failed, so a URI that has never failed counts as new.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A file counts as existing only when the cache service is bound, the name is non-empty and
     * the path from getCachedPath exists. An unbound service therefore makes every file look
     * missing.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Carries the play state and current track of the service's playlist over to a freshly loaded one.
    private void mergePlaylistStatus(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist already matches the current field, the index search
                // is skipped and only the playback state is copied onto the new list.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is neither the current one nor the same as the new
                    // one belongs to something else. The method returns before setPlaylist, so the
                    // service keeps playing its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used as long as the item at that index is
                    // still the service's current item. Otherwise the current item is looked up in
                    // the new list, first by item and then by URI. For example, if the service
                    // index is 4 but the current item is found at 2 by URI, the new list gets
                    // index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called from the StreamInfoTask callback or directly for a stream already known to fail. It
     * clears the pending task and item at once, then does the dialog work in a Runnable posted to
     * the Handler created with the activity, which runs on the main looper.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String text = "";

                    // This is a reference comparison with the shared empty stream info object,
                    // which marks "no data" and shows only the item title.
                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
                        final String lineEnd = System.getProperty("line.separator");

                        text = metadata.getSongTitle();
                        if (text.length() > 0) {
                            // The song title is placed under the item title after two line
                            // separators. For example, item "Jazz FM" and song "Tune" give "Jazz
                            // FM", a blank line, then "Tune".
                            trackInfoTitle = item.title + lineEnd + lineEnd + text;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // metadata.status is treated as a flag: any non-zero value shows the
                        // online status.
                        text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The text built above goes into the shoutcast section, and artist, album and
                    // year are blanked so onPrepareDialog hides those rows for a stream.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The label is "Valid 7.html" when the item's URI differs from lastBadHtml,
                    // and "Invalid 7.html" otherwise.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * ringtoneType here is a menu group (1 to 3), not a RingtoneManager type. It is also used as
     * the permission request code, and because those group values equal the three request code
     * constants, onRequestPermissionsResult maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3
     * to TYPE_ALARM. itemId is the track position.
     */
    private void requestRingtonePermission(final int ringtoneType, final int itemId) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field rather than the
                                        // argument, but both hold the same group value, set at the
                                        // top of this method.
                                        ActivityCompat.requestPermissions(Radio68999.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With the permission already granted, the group is mapped straight to its
            // RingtoneManager type. An unknown group does nothing, and the pending fields are
            // cleared in either case.
            switch (ringtoneType) {
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Ids for the legacy showDialog and removeDialog calls. onCreateDialog builds a dialog for
     * each id, and onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The same listener is attached to both buttons, so the listener tells them apart with the
     * which argument. Back or outside taps go to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the pending action, then offers to open the system write-settings screen for this
     * package. The result comes back to onActivityResult with code 50, which resumes the action
     * through requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemId) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * These fields carry track info between the loader callbacks, onPrepareDialog and the saved
     * instance state, so the dialog can be rebuilt with the same content after a configuration
     * change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The dialog's scroll offset. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;

    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * pendingItem is the item whose info is being fetched, and pendingTask is the running fetch.
     * Both are cleared when the info is shown, when the progress dialog is cancelled, and in
     * onDestroy, where the task is also cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask2 pendingTask;
    /**
     * The write-settings screen uses code 50, which cannot clash with the permission codes 1 to 3
     * that match the menu groups.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final int FILE_PERMISSION_REQUEST_CODE = 3;
    private static final int WRITE_EXTERNAL_PERMISSION_REQUEST_CODE = 1;
    private static final int PHONE_PERMISSION_REQUEST_CODE = 2;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    final private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private boolean alarmAllowed = false;
    private int toolbarColor;
    /**
     * As an ARGB int this is 0xDFFFFFFF. It stays the colour until applyToolbarColors sets a theme
     * or swatch colour.
     */
    private int textColor = ~0x20000000;
    private int tintColor = ~0x20000000;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;
    private boolean notificationAllowed = false;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * serviceBinding is true from bindService until onStop. serviceBound is true between
     * onServiceConnected and a disconnect or onStop. Checking both in onStart avoids a second bind
     * while the first is in flight.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning none.
     * autoPlayPending asks for track 0. refreshAdapter or the service connection, whichever finds
     * both playlist and service, starts the play.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the activity hands over a non-configuration instance and reset on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * playlistExpandable, needRefreshAction and progressRefreshing are saved in
     * onSaveInstanceState and restored in onCreate, so the refresh action and its spinner survive
     * a rotation.
     */
    private boolean playlistExpandable;
    private boolean shareMenuVisible = true;
    private boolean needRefreshAction;
    private boolean progressRefreshing;
    private MenuItem refreshItem;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoTask cacheObserver;
    private boolean timeVisible = false;

    /**
     * Each tick flips the time view between VISIBLE and INVISIBLE, and timeVisible holds the value
     * to apply next. The result is a blinking time while paused.
     */
    private BlinkTimer repeatingTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it, using "0:00" when the service returns -1. It posts
     * itself again after 1000 ms only while the service is playing, so polling stops by itself on
     * pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = service.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound, this screen has a playlist, and isSamePlaylist says the
     * service is on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service is on this playlist. The title is refreshed from the service
     * only while trackTitleView is still unresolved, which playTrack and onStop force by setting
     * it to null.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    // Any queued run is removed before posting, so repeated calls keep a single
                    // one-second polling chain instead of stacking several.
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The view is looked up lazily and cached. A layout without time_current makes the call do
     * nothing.
     */
    private void setTimeText(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * the receivers compare against it.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * The app-wide store for shuffle and repeat modes. The list scroll position uses the separate
     * activity-scoped getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * The stored name wins, and an unknown stored name makes valueOf throw. With nothing stored,
     * the order is the current playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String stored = getPrefs().getString(PREFS_SHUFFLE_MODE, null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The mode is written to this screen's playlist and to the service's playlist, which may be a
     * different object, then committed to preferences so later loads and expands pick it up
     * through getPlaylistMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously and its boolean result is not checked.
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the local playlist field is set
     * directly. The stored value is written under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * -1 until onCreate resolves it. Used for the app-name fallback in share text.
     */
    int appNameResId = -1;

    /**
     * -1 means "use the toolbar theme": the primary colour of the style from R.attr.toolbar_theme
     * becomes the text colour. If the attribute does not resolve, the previous text colour is
     * kept. The same colour then tints the play, pause and stop icons and colours the title and
     * time.
     */
    private void applyToolbarColors(final int tColor) {
        if (tColor == -1) {
            final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            textColor = tColor;
        }

        tintColor = textColor;

        final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), textColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible, the item is forced into the toolbar with its icon. Otherwise it
        // is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so showRefreshIndicator and hideRefreshIndicator can expand or
        // collapse its action view. A refresh that was requested before the menu existed is shown
        // now through progressRefreshing.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRefreshing) {
                showRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The shuffle mode is stored under the key "PLAYLIST_MODE", not a shuffle-named key.
     */
    static final private String PREFS_KEY = "com.mivorio.dev396765.app378077.AudioActivity";
    static final private String PREFS_REPEAT_MODE = "REPEAT_MODE";
    static final private String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Publishes a blank playlist with this screen's path, id and modes as the manager's current
     * playlist, then asks the manager service to fill it from the four resource arrays and save it
     * to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // start a service to expand the playlist
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68999_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = EXPANDED_PATH + "/" + EXPANDED_FILENAME;

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.id = this.getClass().getName();

        final Playlist blankPlaylist = builder.build();
        // The blank list must be set before startService, because the manager reads and fills its
        // current playlist.
        Radio68999_PlaylistManager.setCurrentPlaylist(blankPlaylist);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68999_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68999_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68999_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68999_track_types);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68999_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner shows at once, or as soon as the menu is created if refreshItem does not
        // exist yet.
        startService(intent);

        showRefreshIndicator();
    }

    private static final String PLAYLIST_FILENAME = "Radio68999_playlist.json";

    /**
     * The manager saves whatever its current playlist is, so this screen's playlist is installed
     * as current before the SAVE request starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.action.SAVE", null, this, Radio68999_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio68999_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds "title (album, artist, year)" with empty parts left out, plus the URL when the item
     * has a link. Example: title "Song", album "Live", no artist and year "1999" give "Song (Live,
     * 1999)". Without a title only the URL is used. A non-empty result is wrapped in the
     * listening_to string; an empty one, as for a null item, is returned as is.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            final String title = item.title;
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;

            if (title != null && title.length() > 0) {
                final boolean splitTitle = (
                        (album != null && album.length() > 0) ||
                                (artist != null && artist.length() > 0) ||
                                (year != null && year.length() > 0)
                );

                if (splitTitle) {
                    trackInfo = title + " (";

                    boolean needComma = false;
                    if (album != null && album.length() > 0) {
                        trackInfo += album;
                        needComma = true;
                    }

                    if (artist != null && artist.length() > 0) {
                        if (needComma) {
                            trackInfo += ", ";
                        }
                        trackInfo += artist;
                        needComma = true;
                    }
                    if (year != null && year.length() > 0) {
                        if (needComma) {
                            trackInfo += ", ";
                        }
                        trackInfo += year;
                    }

                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }

                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }

        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new playlist. It then
     * scrolls to the saved top row and, when both playlist and service are present, carries out
     * any pending auto-play. It does nothing if recyclerView is null.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68999));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index written by savePlaybackState, defaulting to 0 when none was saved.
            int scrollPosition = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track is played only when the service is stopped, or paused on a
            // different playlist, so a track already playing here is not restarted. autoPlayTrack
            // is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The three repeat choices need a playlist. Without one, they are left unhandled and
            // go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Both shuffle choices store the mode with no toast and leave handled false, so the
            // superclass still receives the item after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                String status = "";
                // The share text falls back in order: the service's current title and link, the
                // playlist's current item, then text from AppInfo.getAppName.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            status = getString(R.string.listening_to, title);
                        }
                    }

                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (status.length() > 0) {
                                status += " ";
                            }
                            status += item1.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    status = buildNowPlayingText(item1);
                }

                // With no service text and no current item, the share text becomes listening_to
                // with the application name.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and play state are saved before the list is rebuilt.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68999");

                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop is sent as an intent with the service's stop action, not as a
                    // direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // A handled item returns true. Anything else returns whatever the superclass decides.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68999_activity_title);

        final ViewStub bottomBar = (ViewStub) findViewById(R.id.music_controls);

        if (bottomBar != null) {
            // setInflatedId(View.NO_ID) lets the inflated controls keep their own id, so
            // findViewById(R.id.music_controls) later finds the inflated layout in
            // onToolbarSwatchReady. A null view hides the stub.
            bottomBar.setLayoutResource(R.layout.radio_controls);
            bottomBar.setInflatedId(View.NO_ID);
            View view = bottomBar.inflate();
            if (view == null) {
                bottomBar.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout has to provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoreAutoTrackInfo = false;

        // Restores the track info dialog state, the last failed stream URI, the title and the
        // refresh flags. A saved pending item also counts as a dialog to restore.
        if (savedInstanceState != null) {
            restoreAutoTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreAutoTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreAutoTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is idle, this decides the source. An expandable list is loaded from the
        // saved file, while a plain list is built here from the resource arrays.
        if (!Radio68999_PlaylistManager.isLoadingOrExpanding(this)) {
            // is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68999_track_types,
                    R.array.Radio68999_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                final boolean useCache = (!showingTrackInfo && !restoreAutoTrackInfo);

                // 86400000 ms is 24 hours. While a track info dialog is being restored, 0 is
                // passed instead of the 24-hour maximum age.
                final long maxAge = useCache ? 86400000L : 0L;
                loadPlaylistAsync(maxAge);
            } else {
                // The list is built in place and bound at once, with no manager round trip, using
                // the same path, id and mode rules as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = EXPANDED_PATH + "/" + EXPANDED_FILENAME;
                builder = builder.fromResources(this,
                        R.array.Radio68999_track_files,
                        R.array.Radio68999_track_titles,
                        R.array.Radio68999_track_descriptions,
                        R.array.Radio68999_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // The manager is still busy from before, so its broadcast will deliver the list. Only
            // a fresh start recomputes the expandable flags, because a restored state already has
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio68999_track_types,
                        R.array.Radio68999_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Radio68999_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);

        // Loading a Radio Ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current rotation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    protected void onDestroy() {
        // An info fetch still running is cancelled so its callback does not show a dialog on a
        // destroyed activity. The service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Asks the manager to load the saved JSON file. maxAgeMs is passed as MAX_AGE_MILLISECS, and
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistAsync(final long maxAgeMs) {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.action.LOAD", null, this, Radio68999_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after a rotation once the user has closed it.
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
                );
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the pending
                // state. With no task running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is set and the view exists.
                // Each of the five sections is shown only when its text is non-empty and is
                // otherwise hidden with its heading and line.
                if (showingTrackInfo && trackInfoView != null) {

                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. Otherwise the restored offset could exceed the content
                                // height and be clipped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Picks a loader by item kind. Streams use StreamInfoTask, unless their URI is the
                // last failed one. Asset items use MetadataLoadTask on an asset descriptor, and
                // other items use RemoteInfoTask. A null item closes the progress dialog with a
                // toast.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A failed stream is remembered, so the next request for the
                                    // same URI skips the network and shows empty info.
                                    lastBadHtml = item.uri;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        // The asset path is the playlist folder and the item URI joined by "/".
                        // For example, folder "music" and URI "a.mp3" give "music/a.mp3", while a
                        // null or empty folder uses "a.mp3" as is.
                        if (item.isAsset()) {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                            pendingTask = metadataTask;
                            try {
                                final String assetPath = item.uri;
                                String relativePath = this.playlist != null ? this.playlist.folder : null;
                                if (relativePath == null || "".equals(relativePath)) {
                                    relativePath = assetPath;
                                } else {
                                    relativePath = relativePath + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(relativePath);
                                metadataTask.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the progress dialog is closed with a toast on the main thread.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio68999.this, R.string.unable_to_load_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio68999.this, R.string.unable_to_load_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and, when a playlist
     * exists, its playback state name and current index. refreshAdapter reads the row back to
     * restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // which item is at the top?
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, topIndex);

                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user is returning from the write-settings screen. If the permission is now granted
        // and an action is pending, the storage permission step runs next. Otherwise the pending
        // action is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll row and play state survive even if the activity is
        // killed later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On a return to the screen, an expandable list is refreshed. A last stored status of
        // EXPANDED rebuilds it, and SAVED reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio68999_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistAsync(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so onCreate can restart the info fetch after a configuration
        // change.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog before saving, because trackInfoScrollY
        // is otherwise only set when the dialog is filled.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Only one bind runs at a time. PLAYER_TYPE 3 matches the playerType this class sets on
        // the service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the start action and player type 3. playbackConnection
            // stores the service, and cacheConnection starts the cache sync once the cache service
            // is bound.
            final Intent audioIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent, so a second onStart without an
        // onStop does not double-register.
        if (audioReceiver == null) {
            final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, receiverFilter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68999.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes from the service, if already bound. A fresh bind refreshes again in
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write it anyway.
        if (playlistExpandable) {
            boolean isSavingOrExpanding = Radio68999_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or while a bind is still pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped and lazily looked up again later. The polling runnable is
        // removed and the time made visible, so nothing keeps running or stays hidden after stop.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (repeatingTimer != null) {
            repeatingTimer.stop();
        }

        hideRefreshIndicator();
    }

    /**
     * A swatch of -1 leaves the controls background as it is. The title colour is always applied,
     * and -1 there means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * If the menu is not built yet, progressRefreshing records the request and onCreateOptionsMenu
     * starts the spinner when refreshItem exists.
     */
    private void showRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRefreshing = false;
        } else {
            progressRefreshing = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRefreshing = false;
    }

    /**
     * Pause is shown only when playing this playlist, and play is shown otherwise. A service
     * playing another list therefore still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isNowPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isNowPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isNowPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each entry uses the track position as its item id and the action as its group id.
     * onContextItemSelected reads both back. Invalid positions get no menu entries.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }


        }
    }

    /**
     * Group values 1 to 3 double as permission request codes, matching the three request code
     * constants.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * These ids are compared against the group id in onContextItemSelected, as the group ids above
     * are.
     */
    private static final int MENU_ITEM_LISTEN_LATER = 11;
    private static final int MENU_ITEM_START_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESTART = 18;
    private static final int MENU_ITEM_DELETE = 19;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceRef. The UI and blink timer
            // are then brought in line with the service's current state.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (repeatingTimer != null) repeatingTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list without
                // auto-play. A service already on the same list keeps its instance, and this
                // screen and the adapter adopt it so both share one object.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Any auto-play waiting for the service runs now, and both requests are cleared so
                // refreshAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioReceiver;

    /**
     * The current index is set before the adapter lookup, then the service gets the playlist and a
     * play intent with the index. If the service is not bound yet, the same intent is used to
     * bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);

                startService(audioIntent);

                // Clearing the view forces updatePlaybackUi to look it up again and take the title
                // from the service.
                trackTitleView = null;

                if (serviceBound) {
                    updatePlaybackUi();
                } else {
                    serviceBinding = true;
                    bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache service is pointed at its data files, then a CacheSyncTask reconciles this
            // list's records against storage.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68999_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio68999.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play sends the service the playlist's current index, or 0 without a playlist.
            // Without a bound service, play, pause and stop do nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);

                    getAnalyticsEvent();
                    Radio68999.this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68999");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // Previous and next go through the service when it is on this list. Otherwise
                    // only the local index moves and the rows are redrawn, without starting
                    // playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                } else if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                } else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than
                    // SEQUENTIAL counts as on.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    boolean isOn = Playlist.ShuffleMode.SEQUENTIAL != mode;
                    if (isOn) {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    return;
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast each time. No playlist, or a null mode, counts as OFF.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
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
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, which do not refer to a row, are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEvent();
        Radio68999.this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68999");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, and -1 passes the item to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                // When the write-settings permission is already allowed, the flow goes straight to
                // the storage permission step. Otherwise the write-settings screen is offered
                // first and onActivityResult continues from there.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(groupId, trackIndex);
                    } else {
                        requestWriteSettingsPermission(groupId, trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(groupId, trackIndex);
                    } else {
                        requestWriteSettingsPermission(groupId, trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(groupId, trackIndex);
                    } else {
                        requestWriteSettingsPermission(groupId, trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text falls back to listening_to with the app name when the
                            // item has neither a title nor a URI.
                            String status = buildNowPlayingText(audioItem);

                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                if (null != playlist) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case MENU_ITEM_PLAY:
                playTrack(trackIndex);

                getAnalyticsEvent();
                Radio68999.this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68999");

                return true;

            case 15:
                playTrack(trackIndex);

                getAnalyticsEvent();
                Radio68999.this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68999");

                return true;

            case MENU_ITEM_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playlistIsSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean enabled = false;

                    // Pause, stop and restart act only on the track the service is currently on,
                    // and only when the service is on this playlist.
                    if (playlistIsSelected && playlist.isCurrentIndex(trackIndex)) {
                        enabled = true;
                    }

                    if (enabled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_STOP:
                if (audioService != null && playlist != null) {
                    boolean playlistIsSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean enabled = false;

                    if (playlistIsSelected && playlist.isCurrentIndex(trackIndex)) {
                        enabled = true;
                    }

                    if (enabled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playlistIsSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean enabled = false;

                    if (playlistIsSelected && playlist.isCurrentIndex(trackIndex)) {
                        enabled = true;
                    }

                    if (enabled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Restart releases the player and resets the cached progress to 0. For any
                        // other track, only the progress is reset, when the cache service is
                        // bound.
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case MENU_ITEM_LISTEN_LATER:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a PendingIntent that later plays this track with the playlist
                            // id, title and a second PendingIntent that reloads the saved
                            // playlist. Each gets its own IdGenerator.next() request code. The
                            // download runs through the bound cache service, or through a DOWNLOAD
                            // intent with auto-play when it is unbound.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;

                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68999_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio68999_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadServiceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    downloadServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    downloadServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadServiceIntent);
                                }

                                getAnalyticsEvent();
                                Radio68999.this.getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio68999");
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;

            case MENU_ITEM_START_DOWNLOAD:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues the download directly when the cache service is bound, or
                            // otherwise starts the cache service with a DOWNLOAD intent that has
                            // auto-play off.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadServiceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                downloadServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(downloadServiceIntent);
                            }
                            return true;
                        }
                    }
                }
                break;

            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (null != playlist && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_DELETE:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or starts it with a DELETE
                        // intent for the URI when it is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        } else {
                            Intent downloadServiceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            startService(downloadServiceIntent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 equal the ringtone, notification and alarm menu groups, so each
        // grant sets the pending track with the matching RingtoneManager type. A denied or empty
        // result does nothing.
        switch (requestCode) {
            case WRITE_EXTERNAL_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionTrack holds the track index. It was set
                    // from the itemId argument of requestRingtonePermission.
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PHONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case FILE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending action is cleared after any result, granted or not, so a later permission
        // result cannot replay it.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
}
