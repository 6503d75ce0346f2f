/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps per-track download records. The playlist is either built directly from
 * resource arrays or loaded and expanded by Radio119647_PlaylistManager. The manager's results
 * arrive as local broadcasts and are taken from its shared playlist slot. Playback state comes
 * back through AudioServiceReceiver and a one-second polling runnable into the title, time and
 * seek bar views. Context menu items lead to track info dialogs, sharing, cache actions and
 * setting a track as ringtone, notification or alarm sound after the write-settings and storage
 * permission steps. Service bindings and receivers are set up in onStart and torn down in onStop,
 * and the callbacks rely on that window.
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

/**
 * Acts as click listener for the transport buttons and as the adapter's track click and track menu
 * listener, so rows call back into onTrackClick and onCreateTrackMenu with their adapter position.
 */
public class Radio119647 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog builds each dialog
     * once and onPrepareDialog fills or starts it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Playlist file name sent to the manager in the load, save and expand requests, and in the
     * reload intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Radio119647_playlist.json";
    /**
     * Used as the builder path both when the playlist is built from resources and when an empty
     * skeleton is prepared for expansion.
     */
    private static final String PLAYLIST_ID = "Radio119647/radio_playlist_378077_396765_119647";
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist shown by the adapter; it is replaced by the manager's shared playlist on load or
     * expand, and by the service's own instance in onServiceConnected when both are the same
     * playlist, so both sides then share index and state.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays need expansion by the manager; it decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Autoplay request consumed by whichever of onServiceConnected and updatePlaylistAdapter first
     * sees both a playlist and a service; an index of -1 means no particular track, and the
     * pending flag alone plays track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Track info dialog contents; they are filled before DIALOG_TRACK_INFO is shown, read in
     * onPrepareDialog and written to the saved state so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog starts the lookup from it, and
     * it is saved as "GettingTrackInfo" so a recreated activity can restart the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup; the progress dialog's cancel listener and onDestroy cancel it through this
     * reference.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * URL of the last stream whose info lookup failed with an HTTP or bad-HTML error; for that URL
     * hasNewTrackInfoHtml returns false and empty stream info is shown without a new request.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * The refresh menu item, whether it stays in the menu, and a request to show its progress that
     * arrived before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean progressPending;

    private static boolean debugMode = true;

    /**
     * -1 means the app name resource id has not been read yet. onCreate fills it once.
     */
    int appNameResId = -1;

    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) and track index kept across
     * the settings screen and the permission dialog; every finishing path sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Reused by showToast(String), which sets new text on the same Toast instead of creating one
     * per message.
     */
    private Toast toast = null;

    /**
     * Background color from the toolbar swatch, applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Start values, kept if no toolbar theme or swatch replaces them.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private String statusText;

    /**
     * Gate both which context menu items are added and whether picking them acts; with these
     * values, set nowhere else in this class, the ringtone, notification and alarm items are never
     * offered and Share is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Indicates whether the 'Share' menu item should be an action button.
     */
    private boolean shareAsAction = true;

    /**
     * Picks primaryColor from the suggested color or, when it is -1, from the toolbar theme, then
     * tints the play, pause and stop icons and the title and time text with it. If the theme
     * attribute resolves to 0 and no color is suggested, the previous primaryColor stays. Called
     * from onCreate with -1 and from onToolbarSwatchReady with the swatch text color.
     */
    private void applyToolbarColors(int suggestedColor) {
        int textColor;

        if (suggestedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeResId = ThemeUtils.getThemeStyle(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryColor(themeResId);
            }
        }
        else {
            primaryColor = suggestedColor;
        }
        // Without a toolbar theme the accent simply equals the primary color.
        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeResId = ThemeUtils.getThemeStyle(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(themeResId, primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Text uses the same primary color as the icons, so title and time match the tinted
        // buttons.
        textColor = primaryColor;

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A null URL returns false, so an item without a URI is treated like a known failure. Example:
     * after a lookup of stream URL u ends with ERROR_HTTP, u is stored, and the next info request
     * for u gets empty stream info at once.
     */
    private boolean hasNewTrackInfoHtml(String trackInfoUrl) {
        return (trackInfoUrl != null && !trackInfoUrl.equals(lastBadTrackInfoHtml));
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false, which hides the ringtone item and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the answer is true;
     * from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores the request, then asks through a dialog; OK opens the system screen for writing
     * settings, whose return lands in onActivityResult with REQUEST_WRITE_SETTINGS and goes on to
     * the storage step. Cancel, back or tapping outside discards the pending request.
     */
    private void requestWriteSettingsThenSet(final int pendingRequest, final int itemIndex) {
        pendingPermissionRequest = pendingRequest;
        pendingPermissionTrack = itemIndex;

        showToast(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted the track is set at once, with codes 1, 2 and 3
     * mapped to ringtone, notification and alarm. Otherwise the pending code is used as the
     * permission request code, so onRequestPermissionsResult can dispatch on it, optionally after
     * a rationale dialog.
     */
    private void requestStoragePermissionThenSet(int pendingRequest, final int itemIndex) {
        pendingPermissionRequest = pendingRequest;
        pendingPermissionTrack = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showToast(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the stored field rather than the parameter; both hold the
                                // same code because it was stored on entry.
                                ActivityCompat.requestPermissions(Radio119647.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
            }
        }
        else {
            // Codes other than 1 to 3 set nothing but still clear the pending state below.
            switch (pendingRequest) {
                case 1: {
                    setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track index comes from pendingPermissionTrack, stored when the request was made.
        // Codes 1, 2 and 3 mirror the context menu groups.
        switch (requestCode) {
            case 1: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // all other requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Runs after every result, including codes passed to the superclass, so any permission
        // result discards a pending ringtone request.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the settings screen the permission is checked again with canWriteSettings
     * instead of trusting resultCode. If it is now granted and a request is still pending, the
     * flow goes on to the storage permission; otherwise the request is dropped. Every result still
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both take the shared playlist, force
     * repeat OFF and the stored shuffle mode, align it with the service and refresh the list;
     * LOADED also saves it and refreshes the playback views. NOT_LOADED falls back to expanding
     * from resources, and an expanding error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because the comparison must use the
                // playlist that was shown before. It is also true when the service has no playlist
                // at all.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist sharedPlaylist = Radio119647_PlaylistManager.getSharedPlaylist();
                // With no shared playlist the broadcast changes nothing.
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();

                    // update this as well
                    savePlaylist();

                    // Only a service that was on this playlist, or on none, is moved to the new
                    // instance, so playback of another playlist is not taken over.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // Restarts the blinking time display when the service was already paused on
                    // this playlist, since no Paused broadcast will arrive for it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion, which also
                // saves it afterwards.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist sharedPlaylist = Radio119647_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no shared playlist was found, so the refresh progress always ends
                // after an expand broadcast.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra carries an enum name; PlaylistStatus.valueOf throws
                    // IllegalArgumentException for a name it does not know.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither one changes
     * any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * False without a bound service or a local playlist; otherwise it asks whether the local
     * playlist is the same one the service holds. Broadcast handling and the pause button both
     * depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets the local current index, then looks the item up through the adapter, so an index the
     * adapter cannot resolve starts nothing. It hands the playlist to the service, turns off
     * autoplay and starts the play action with the track index. When the service object exists but
     * is no longer bound, it binds again and leaves the view refresh to onServiceConnected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next syncPlaybackUi write the new now-playing
            // title, since that method sets the title only while this reference is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getPlaybackEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio119647");
    }

    /**
     * Returns the lower-cased category with "_event" appended, "radio_event".
     */
    private static String getPlaybackEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each item's group id names the action and its item id carries the track position, so
     * onContextItemSelected can recover both. The info item is added only for an existing track,
     * and the ringtone item also needs phone service.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as track index.
     * Once a group below is recognized the event is consumed even when nothing could be done, for
     * example without a playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the item belongs to some other menu.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog; onPrepareDialog then starts the lookup from
        // trackInfoItem, so it has to be set first.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    trackInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    // Writing system settings is checked before storage: without it the settings
                    // screen comes first and onActivityResult resumes the storage step afterwards.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // The text is empty only when the item has neither title nor URI, in
                            // which case a "listening to" line with the app name is shared.
                            String trackText = getTrackDisplayText(trackItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download and then play: only for downloadable items that are not live streams. A
            // play intent carrying track index, player type, playlist id, manager prefix and title
            // is wrapped as a PendingIntent together with a pending reload of the playlist file
            // and handed to the cache service with autoplay on.
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code per call keeps each play PendingIntent separate;
                        // with flag 0 and an intent that differs only in extras, getService would
                        // otherwise return the existing one with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio119647_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio119647_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing to hand to the cache service,
                        // so the user is told and no download starts.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent, which starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getPlaybackEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio119647");
                        return true;
                    }
                }
                return true;
            }
            // Queues a download without playing; the same downloadable and not-live check applies.
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one this does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both groups play the chosen track through the same path as a row tap.
            case 14:
            case 15: {
                playTrackAt(itemId);

                getPlaybackEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio119647");
                return true;
            }
            // Pauses only when the chosen row is the current track of this playlist inside the
            // service; any other row does nothing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Resets the stored play position. If the row is the service's current track the
            // player is released first; either way the cache record's progress goes to 0 when the
            // cache service is bound, and the rows are redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                return true;
            }
            // Deletes the cached copy through the bound cache service or, when unbound, through a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Clears the task and item first, so a later cancel of the progress dialog has nothing to
     * cancel and a saved state will not restart the lookup. The dialog work is posted to the
     * handler, which was created with the activity and so runs on its thread, wherever the
     * callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackMetadata(item, info);
                    Radio119647.this.trackInfoScrollY = 0;

                    Radio119647.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label tells whether the stream's URL is a known failed lookup.
                    Analytics.trackEvent("Radio", "Show Track Info", (Radio119647.this.hasNewTrackInfoHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With real stream info the title becomes the item title, two line breaks and the song title,
     * and the status block lists online state, listeners, peak, maximum and bitrate. With null or
     * the shared empty info only the item title is used and the status text is empty, which hides
     * that section. Artist, album and year are cleared because stream info carries none.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata2 info) {
        String shoutcastText;
        // Compared by identity with the shared empty instance, which hasNewTrackInfoHtml failures
        // pass in.
        if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
            String sep = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Song" give "Station", an empty line,
            // then "Song"; an empty song title leaves just "Station".
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + sep + sep + info.getSongTitle() : item.title;

            StringBuilder sb = new StringBuilder();
            // A status of 0 shows offline; any other value shows online.
            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep)
                    .append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastText = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /* applies the service's playlist position and state to a newly loaded playlist */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Returns without changes when the service plays a different playlist. When the service's
        // instance is the same playlist but does not match the current one, the service's track is
        // found in the loaded playlist by index, item or URI, and the loaded playlist then takes
        // over the service's playback state and replaces its playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the item at that index is
                    // still the service's current item; otherwise the current item is searched in
                    // the loaded playlist, first as an item, then by URI.
                    if (servicePlaylistTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePlaylistTrackIndex = loadedPlaylist.indexOf(item);
                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the loaded playlist's current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Needs a bound cache service and a non-empty path; the stored name is mapped through
     * getCachedPath before the file check.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Background pass that makes the cache records agree with the files on storage and, when the
     * audio service is known, with live playback. activity must be assigned before execute, as the
     * cache connection does. It returns whether any record changed, and only then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio119647 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean cacheUpdated = false;

            // Both a playlist and a bound cache service are needed; otherwise nothing is checked
            // and false is returned.
            if (list != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean isPlaying = list.isSamePlaylist(currentService.getPlaylist());
                    // When the service is on another playlist an empty item stands for the current
                    // one, so no row matches it.
                    AudioItem currentItem = (isPlaying) ? currentService.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only tracks the cache service already knows are reconciled; others
                            // are skipped.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem trackCache = activity.audioCacheService.getCacheItem(url);
                                if (trackCache.cached) {
                                    // A cached flag survives only with readable storage and the
                                    // file still present. Every other case clears it.
                                    if (!(storageReadable && activity.cachedFileExists(trackCache.fileName))) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (trackCache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(trackCache.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState state = trackCache.state;
                                // Queued tracks are requeued only while the network state allows
                                // downloads and the track can be downloaded.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The current track gets its status from the service itself: STREAMING
                            // or PLAYING while it plays, PAUSED while paused. Example: a paused
                            // current track whose record says PLAYING becomes PAUSED and the list
                            // is redrawn.
                            if (isPlaying && isCurrent) {
                                if (currentService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url, currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    cacheUpdated = true;
                                }
                                else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the cached flags and finished downloads are
                    // reconciled; play states are not touched.
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem trackCache = activity.audioCacheService.getCacheItem(url);
                            if (trackCache.cached) {
                                if (storageReadable && activity.cachedFileExists(trackCache.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(url, false);
                            }
                            else {
                                if (trackCache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReadable && activity.cachedFileExists(trackCache.fileName)) {
                                    activity.audioCacheService.setItemCached(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheUpdated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws every row only when the pass changed a record and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;

            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Applies the service's broadcasts to the playback views, but only while the service plays
     * this playlist. Each state change ends with a redraw of all rows so their state marks follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // ignore updates from anyone not running this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                // The state extra holds the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text, switches to the pause button and
                    // clears the previous position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        /* forget the previous track and position */
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // The "no track" placeholder is kept; any other title is cleared when
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // The time display starts blinking while paused; the other states stop it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                /* update the progress */
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeCurrentText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" placeholder; while stopped any other title is
                // blanked unless the placeholder is already shown.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitleText(titleText);
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Builds the share text for one item and wraps it in the "listening to" string, returning ""
     * when the item has neither title nor URI. Example: title "Morning", artist "Ann", no album,
     * year "1999" give "Morning (Ann, 1999)"; for a remote item a space and its URI follow.
     */
    private String getTrackDisplayText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = !(artist == null || artist.length() == 0);
                final boolean hasAlbum = !(album == null || album.length() == 0);
                final boolean hasYear = !(year == null || year.length() == 0);

                trackText = title;
                // The brackets appear only when at least one of artist, album or year is present,
                // and present values are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // Only titled remote items get the URI appended; untitled items use the URI alone
                // in the branch below.
                if (item.isRemote()) {
                    final String url = item.uri;
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += url;
                }
            }
            else {
                // With no title the URL stands in, and with neither an empty string is returned.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * statusText is stored even when no view exists, so the saved state and the Stopped checks see
     * the latest title. The view is looked up lazily, because onStop and playTrackAt drop the
     * reference.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setTimeCurrentText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Phase of the blink: each run shows the time when true, hides it when false, then flips it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();

    /* toggles the current time display while playback is paused */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Forces the time view visible so a stop in the hidden phase does not leave it blank; without
     * a looked-up time view nothing is done.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, then puts both the bar and the time text back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    /**
     * Polls the service position and shows it, rescheduling itself one second later only while the
     * service is playing, so the loop ends on its own after pause or stop. A position of -1 shows
     * "0:00". It posts through the seek bar when present, otherwise through the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if ((seekBar != null)) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    }
                    else {
                        /* reset */
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeCurrentText(TimeFormatter.format(position));
                    }
                    else {
                        /* reset */
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, because a bind may still be in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * When the service connects the views are synced and a paused playback starts the blink. If
     * the service already holds this playlist with tracks, its instance replaces the local one; if
     * it has none or an empty one, the local playlist is handed over. A pending autoplay then
     * runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Reads the service object out of the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Without a local playlist yet, any autoplay request stays pending until
            // updatePlaylistAdapter runs.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins over the plain pending flag, and both are cleared
                // afterwards.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Delivers a live stream's info lookup. A failure is shown like a result with no info (the task
     * delivers the empty info after onError), so the progress dialog always gives way to the info
     * dialog.
     */
    static final class StreamInfoCallback implements StreamInfoTask.LoadListener {
        private final Radio119647 activity;
        private final AudioItem item;

        StreamInfoCallback(Radio119647 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(TrackMetadata2 info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int code) {
            // Only HTTP and bad-HTML failures mark the URL; other error codes leave it, so a later
            // request tries again.
            if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                activity.lastBadTrackInfoHtml = url;
            }
        }
    }

    /**
     * Fills the dialog fields from media metadata and shows the info dialog directly, without
     * posting through the handler. Null metadata leaves artist, album and year empty, and the
     * stream status section stays hidden because its text is empty.
     */
    static final class MetadataInfoCallback implements MetadataCallback {
        private final Radio119647 activity;
        private final AudioItem item;

        MetadataInfoCallback(Radio119647 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(TrackMetadata metadata) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = metadata != null ? metadata.artist : "";
            activity.trackInfoAlbum = metadata != null ? metadata.album : "";
            activity.trackInfoYear = metadata != null ? metadata.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the info dialog with just title and
     * description.
     */
    static final class MetadataErrorRunnable implements Runnable {
        private final Radio119647 activity;
        private final AudioItem item;

        MetadataErrorRunnable(Radio119647 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, null);
        }
    }

    /**
     * Posted when no item was pending, so the progress dialog closes without a lookup.
     */
    static final class NullItemRunnable implements Runnable {
        private final Radio119647 activity;

        NullItemRunnable(Radio119647 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * On connect the cache service gets its data file and a load request for this activity's
     * records, then a sync task starts with activity assigned before execute. On disconnect
     * cacheBound is cleared, so the next onStart binds again.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.requestLoad(CACHED_DATA_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio119647.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Set as soon as the bind is requested in onStart, so another onStart does not bind twice;
     * cleared in onStop or on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private TrackInfoTask trackInfoLoader;

    /**
     * The shuffle mode saved in preferences wins; without one it comes from the local playlist,
     * then from the service, and otherwise SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String savedMode = getPlayerPreferences().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffle = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffle == null) {
            shuffle = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffle;
    }

    /**
     * Applies the mode to both the local and the service playlist and stores it, so loads and
     * expansions pick it up through getPlaylistShuffleMode. commit writes synchronously. The toast
     * appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service and the local playlist and stores it; playlists loaded or built
     * in this class are still given RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Cache file names handed to the cache service when it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHED_DATA_FILENAME = "Radio119647_cache.dat";

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age through. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.action.LOAD", null, this, Radio119647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Puts an empty playlist skeleton with id, path, source and modes into the shared slot, then
     * asks the manager to expand it from the four resource arrays and save the result. The refresh
     * item shows progress until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio119647_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as playlist id, the same id the resource-built playlist gets in
        // onCreate.
        builder.id = this.getClass().getName();
        Radio119647_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio119647_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio119647_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio119647_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio119647_track_types);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Publishes the current playlist to the shared slot before asking the manager to write it to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.action.SAVE", null, this, Radio119647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio119647_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio119647.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Despite the name this shows an AlertDialog; OK and Cancel share one listener that tells them
     * apart by the button value, and back or tapping outside goes to the cancel listener.
     */
    private void showToast(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio119647_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared checker for this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls into their stub, wires the buttons and the list, restores saved
     * dialog, title and menu state, reads an autoplay request, then loads or builds the playlist
     * unless the manager is already busy with it. Toolbar colors are applied last, after all
     * tinted views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio119647_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout with its own root id instead of giving it the
            // stub's id.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when a lookup was in flight at save time; together with an open info dialog it
        // changes the maximum age of the playlist load below.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item lets onPrepareDialog start the lookup again when the progress dialog
            // is prepared.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* see if an initial track was requested */
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no particular track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts false; nothing in onCreate asks for playing the first track.
        autoPlayPending = false;

        /* load or expand and create the playlist */
        if (!Radio119647_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio119647_track_types, R.array.Radio119647_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = 86400000L; // 1 day in milliseconds
                if (showingTrackInfo || trackInfoRequested) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Playlists that need no expansion are built synchronously from the four resource
                // arrays and shown at once, without a manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_ID;
                builder = builder.fromResources(this, R.array.Radio119647_track_files, R.array.Radio119647_track_titles, R.array.Radio119647_track_descriptions, R.array.Radio119647_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();

                updatePlaylistAdapter();
            }
        }
        else {
            // On a fresh start the flags are derived here; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio119647_track_types, R.array.Radio119647_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion still running shows the refresh progress again.
            if (Radio119647_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * row saved by savePlaybackPosition. If the service is already bound it runs a pending
     * autoplay, but only when the service is stopped, or paused on another playlist, so running
     * playback is not interrupted; the request is consumed either way.
     */
    private void updatePlaylistAdapter() {
        // update the adapter
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio119647));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved row index defaults to 0, the top of the list.
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        /* autoplay? */
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean newPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylistPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean newPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylistPlaying)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
     * preferences that store the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private int displayRotation = -1;

    /**
     * Saves the first fully visible row, with 0 when no row is fully visible, plus the playlist's
     * playback state name and current index; commit writes them at once.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream and, for ringtones, that the device has phone service; each failure ends
     * with its own toast. Only then does SetRingtoneService get the item, the playlist folder and
     * the ringtone type.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { /* is storage available */
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types the menu uses; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(resId);
    }

    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Managed dialogs are created once per id and reused, and their content comes from
     * onPrepareDialog. The info dialog clears showingTrackInfo on OK or cancel. Cancelling the
     * progress dialog cancels a running lookup and removes the dialog, so the next showDialog
     * creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    private View trackInfoView;

    /**
     * For the info dialog each section, heading, divider and text together, is shown only when its
     * string is non-empty. Preparing the progress dialog is where the lookup starts: live streams
     * use StreamInfoTask unless their URL failed before, assets use MetadataLoadTask on the opened
     * asset, and other items use RemoteInfoTask on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filled only while the dialog is meant to be showing, which a closed dialog's
                // flag does not allow.
                if (showingTrackInfo && trackInfoView != null) {
                    boolean show;
                    String text;

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the "no title" text instead.
                        text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    show = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (show) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            text = trackInfoArtist;

                            artistText.setText(text);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    show = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (show) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            text = trackInfoAlbum;

                            albumText.setText(text);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    show = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (show) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            text = trackInfoYear;

                            yearText.setText(text);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    show = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (show) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            text = trackInfoShoutcast;

                            shoutcastText.setText(text);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    show = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (show) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            text = trackInfoDescription;

                            descriptionText.setText(text);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout, when the restored
                                // offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URL that failed before gets the empty stream info at once instead of
                        // another request.
                        if (hasNewTrackInfoHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoCallback loadRequest = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(loadRequest);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        MetadataInfoCallback loadRequest = new MetadataInfoCallback(this, item);
                        if (item.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(loadRequest);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed. Example: folder "audio"
                                // and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new MetadataErrorRunnable(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(loadRequest);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No item to look up, so the progress dialog is closed from a posted runnable.
                    if (handler != null) {
                        handler.post(new NullItemRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * The share item is either forced to show as an action with the share icon or removed. The
     * refresh item is kept only when the playlist can be refreshed, and a progress request that
     * arrived before the menu existed is applied now. The base class's three-argument overload
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(showAsAction);

                if (item != null) {
                    item.setShowAsAction(showAsAction);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Items not handled here, plus the shuffle items after they set the mode, go on to the
     * superclass; true is returned when either side handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // This always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The list position is saved first, then the playlist is expanded again from resources
            // and saved.
            case R.id.refresh: {
                savePlaybackPosition();
                refreshPlaylist();

                getPlaybackEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio119647");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String trackText = "";
                // While the service has a track, the now-playing text is shared unless it is the
                // "no track" placeholder, followed by the URI for remote items. Otherwise the
                // playlist's current item is used, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = getTrackDisplayText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                this.startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service only while it plays this playlist; otherwise
     * they just move the local index and redraw the rows. The indicators toggle shuffle and cycle
     * repeat with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if ((audioService != null)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio119647.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getPlaybackEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio119647");
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio119647.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case R.id.stop: {
                if ((audioService != null)) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio119647.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio119647.this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio119647.this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Binds the audio and cache services unless already bound or binding, and registers the three
     * receivers, each only while its field is null. Because onStop unbinds but keeps audioService,
     * the closing syncPlaybackUi can already refresh from the last service object.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, Radio119647.this, AudioService.class);
            // The START action with the player type extra is only used to bind; the service is
            // started with play actions elsewhere.
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        /* ringtone receiver */
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /* playlist receiver */
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when the cached
     * view was dropped, after onStop or playTrackAt; broadcasts keep it current otherwise. The
     * position is shown and, while playing, the one-second polling loop is restarted.
     */
    private void syncPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeCurrentText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing pending runs first keeps a single polling loop even when this
                    // method is called repeatedly.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeCurrentText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and stops the progress and
     * blink loops. View references are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio119647_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop and the blink timer are stopped; onStart and onServiceConnected
        // start them again.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopTimeBlink();

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Saves the in-flight item, the failed URL, the info dialog fields and flags, the menu
     * progress flags, expandability and the title, under the keys onCreate reads. The scroll
     * offset is read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, an EXPANDED status found on return runs the expansion again, and a
     * SAVED status reloads the file with a one-day limit; other statuses leave the playlist as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus readStatus = Radio119647_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback state on every pause, not only when stopping.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Cancels a running lookup and drops the item and service references before the superclass
     * finishes destruction.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A swatch color of -1 leaves the controls' background as it was; the text color always goes
     * to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchColorText) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchColorText);
    }

    /**
     * Exactly one of play and pause ends up visible: pause only while playing this playlist, play
     * otherwise. Both buttons are looked up lazily, and the early return leaves play already
     * hidden.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }
}
