/*
 * Drives a screen that lists radio tracks from one playlist and controls their playback, their
 * cached copies and their use as ringtone, notification or alarm sounds. The playlist is either
 * built at once from resource arrays or requested from Radio69010_PlaylistManager, whose answers
 * arrive as local broadcasts handled by PlaylistManagerReceiver and are then handed to the bound
 * AudioService through syncServicePlaylist. onStart binds AudioService and AudioCacheService and
 * registers three receivers, and onStop undoes all of it, so service references can be null
 * between those calls and the connection callbacks. Row taps and row context menus go through
 * playTrack or onContextItemSelected. The track info dialog is filled by async tasks started in
 * onPrepareDialog and finished by showTrackInfo.
 */
package com.mivorio.dev396765.app378077;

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
 * Registered as the click listener of the play, pause and stop buttons in onCreate, and passed to
 * AudioListAdapter in setupListAdapter, so row taps arrive in onTrackClick and row context menus
 * are built in onCreateTrackMenu.
 */
public class Radio69010 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean startupFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate reads it from AppInfo; both share paths pass it to
     * AppInfo.getAppName for the fallback text used when no track can be described.
     */
    int appNameResId = -1;
    private boolean retainingInstance;
    // State information to restore.
    private int autoPlayTrack = -1;
    private boolean playFirstOnConnect;
    /**
     * True while the track info dialog is open. It is saved across recreation, cleared by the
     * dialog's OK and cancel listeners, and in onCreate it marks the playlist load as a manual
     * request, which passes a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is pending, which is why it
     * is saved in the bundle and why onCreate treats the playlist load as manual when it comes
     * back.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so onDestroy and the progress dialog's cancel listener can cancel
     * it; showTrackInfo and audioTrackReset only drop the reference without cancelling.
     */
    TrackInfoTask2 pendingTask;
    /**
     * URL of the last stream whose info request failed with ERROR_HTTP or ERROR_BAD_HTML. While a
     * stream's URL equals it, onPrepareDialog skips the network request and shows empty stream
     * info instead. It survives recreation through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag, and stopRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it when the playlist is
     * expandable; otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; both spinner methods test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private TrackInfoTask cacheStateTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its ScrollView's offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the track info dialog. showTrackInfo writes
     * them, onPrepareDialog renders each non-empty one, and they are saved and restored with the
     * instance state so a dialog reopened after recreation keeps its content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo when the description is shown; showTrackInfo resets it to 0
     * for each new track.
     */
    int trackInfoScrollY;
    /**
     * Request code and playlist position of a sound request waiting on a permission answer, with
     * -1 in both meaning none. They carry the request across the dialogs, onActivityResult and
     * onRequestPermissionsResult, and each finishing path sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so that later changes reach both screen and
     * service.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new mode message replaces the text on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;

    // Color swatches.
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Last state color other than -1 received in onToolbarSwatchReady, used as the background of
     * the music controls.
     */
    private int toolbarColor;

    // Current track status.
    private String statusText;

    // Service objects.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's weak reference, so it can be null even after a connection. It is not
     * cleared on disconnect, only in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection, so a failed bind
     * leaves it false and the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; the context menu's cache actions and CacheRefreshTask
     * choose between direct calls and service commands by testing it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Status reporting.
    private LocalBroadcastManager localBroadcastManager;

    // Asynchronous retrieval of updated information.
    private boolean playlistExpandable;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;

    // Other UI objects.
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;


    /**
     * Flipped on every blinker tick after the runnable applies its current value, so the time view
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Started when this screen's playlist is paused in the service, and stopped on stop,
     * preparing, playing and in onStop, each of which also forces the time view back to visible so
     * it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; task
     * callbacks use it to remove and show dialogs, show toasts and refresh the list.
     */
    private final Handler handler = new Handler();

    /**
     * This builds the share text: the title, then whichever of year, album and artist exist in
     * parentheses, then the URI for remote items. Example: title "Song", year "1999", artist
     * "Band" and no album give "Song (1999, Band)". Without a title the URI alone is used. A
     * non-empty result goes through the listening_to format; otherwise it is empty.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                result = item.title;
                String year = item.year;
                String album = item.album;
                String artist = item.artist;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                if (haveYear || haveAlbum || haveArtist) {
                    result += " (";
                    if (haveYear) {
                        result += year;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                    } else if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                    } else {
                        if (haveArtist) {
                            result += artist;
                        }
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        result = result.length() > 0 ? getString(R.string.listening_to, result) : "";
        return result;
    }

    private int lastRotation = -1;

    /**
     * WRITE_SETTINGS became a per-app grant in API 23; earlier releases have no such check, so
     * true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     * The result hides the ringtone menu entry and blocks setting a ringtone on such devices.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A state color of -1 means no swatch and leaves the controls' background alone. The
     * background color goes to applyThemeColors, where -1 means falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int stateColor, int backgroundColor) {
        if (stateColor != -1) {
            toolbarColor = stateColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(backgroundColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Looks up the title view lazily and caches it. playTrack and onStop set the cached view to
     * null, which is the signal updateNowPlayingUi uses to fetch the now playing text from the
     * service again.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other type
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int type) {
        String result;
        int ringtoneType = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        result = getString(ringtoneType);
        return result;
    }

    /**
     * Second stage of setting a sound, reached once WRITE_SETTINGS is known to be granted. Without
     * storage permission it asks for it, with a rationale dialog first when Android says one
     * should be shown, and returns; onRequestPermissionsResult then finishes with the stored
     * position. With permission it maps the request code to a RingtoneManager type and calls
     * setSoundFromItem, and an unknown code does nothing.
     */
    private void setSoundWithPermission(int requestCode, int pos) {
        // The code and position are stored first, because the answer arrives later and needs them.
        // pendingPermissionTrack holds the playlist position passed as pos.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = pos;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read here instead of the parameter because
                                // the listener runs later; it still holds requestCode unless
                                // something cleared it in between.
                                ActivityCompat.requestPermissions(Radio69010.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, dialogButtonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
            // The pending values stay set on this path so the permission callback can find the
            // track.
            return;
        }
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setSoundFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setSoundFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setSoundFromItem(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only when permission was already held, so the request is complete.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Moves the playlist's current index first, so the choice is recorded even without a service.
     * The item is looked up through the adapter and nothing more happens when it is null;
     * otherwise the playlist is handed to the service and a play command carrying the index is
     * started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 3 is the value this activity passes to the service on every play path.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startNewTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startNewTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(startNewTrackIntent);
            // Clearing the cached view makes the next updateNowPlayingUi rewrite the title from
            // the service's now playing text.
            trackTitleView = null;
            // When not yet bound, onServiceConnected refreshes the UI once the connection arrives;
            // when already bound it is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startNewTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state.
     * updateNowPlayingUi and AudioServiceReceiver return early when it is false, so playback of
     * another playlist is not shown on this screen.
     */
    private boolean isPlaylistPlaying() {
        boolean result = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Exactly one of play and pause is made visible, and pause only when the service is playing
     * this screen's playlist. Example: the service plays another playlist with isPlaying true,
     * hidePlay stays false and play is still shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlay = false;
        if (isPlaying && isPlaylistPlaying()) hidePlay = true;
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener that switches on the button id; dismissing with back or an
     * outside touch goes through the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogButtonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, dialogButtonListener)
                .setNegativeButton(R.string.cancel_button, dialogButtonListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * First stage of setting a sound when WRITE_SETTINGS is not granted. OK opens the system
     * settings screen for this package and the outcome returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS with the pending values still set; Cancel or dismissal clears them.
     */
    private void requestWriteSettings(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = pos;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(message, dialogButtonListener, cancelListener);
    }

    /**
     * The settings screen returns no grant result, so the permission is checked again on return.
     * With the grant and both pending values set, the flow continues into setSoundWithPermission
     * for the storage check; without the grant the request is dropped. Every result still reaches
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks run in order: storage mounted, playlist present, index accepted by isValidIndex, item
     * not a live stream, and for ringtones a phone radio. Each failure shows a toast naming the
     * problem. On success SetRingtoneService is started with the item, the playlist folder and the
     * sound type.
     */
    private void setSoundFromItem(int pos, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone radio; notification and alarm sounds do not.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Radio69010.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adopts the service's playlist object when it describes the same playlist, so both share one
     * instance, and gives the service this playlist when it has none or an empty one; a different,
     * non-empty service playlist is left untouched. Afterwards a launch track or, failing that,
     * the first track may be played.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the audio service; get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // Resumes blinking for a pause that was in effect while the screen was stopped, since
            // onStop stops the blinker.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Point the playlist at the existing playlist.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // autoPlayTrack wins over playFirstOnConnect, and both are cleared so a later
                // reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else {
                    if (playFirstOnConnect) {
                        playTrack(0);
                        playFirstOnConnect = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is given its file names and asked to load, then a
     * CacheRefreshTask reconciles this playlist with the cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the cache service; get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio69010_cache.dat");
            cacheTask = new CacheRefreshTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheTask.owner = Radio69010.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStateTask = null;
        }
    };

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69010_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both install the manager's
     * current playlist with repeat off and the stored shuffle mode, sync it to the service and
     * rebind the list; LOADED also saves it and refreshes the now playing UI, while EXPANDED stops
     * the spinner. NOT_LOADED falls back to expanding from resources, and among ERROR statuses
     * only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist localPlaylist;
            boolean autoPlay;
            if ("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or the same one. The service is then given the new instance;
                // nothing in this receiver starts playback.
                autoPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                // The manager publishes its result through a static current playlist; null means
                // there is nothing to install and the screen is left as it was.
                localPlaylist = Radio69010_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupListAdapter();
                    savePlaylist();
                    // autoPlay can be true only when audioService was non-null above.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                localPlaylist = Radio69010_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupListAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the STATUS extra must be an exact constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track over to the new playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers in this class assign the field before calling, so matches compares the
        // service playlist with newPlaylist itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist matches, no index work is needed. Otherwise a
                // different playlist ends the method without handing anything over, and the same
                // playlist gets the service's current track carried over. Example: the service
                // index is -1 and its current item has URI u; newPlaylist.indexOf misses the item,
                // indexOfUri(u) returns 5, and the new current index becomes 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item being
                    // played; otherwise the item is searched in the new playlist by identity, then
                    // by URI, and a null current item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, including the matching case that
                // skipped the index work.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is handed to the manager through its static current playlist, set before the
     * save command starts; the file name matches the one used for loading and expanding.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.action.SAVE", null, this, Radio69010_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69010_playlist.json");
        Radio69010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * maxAge is in milliseconds; onCreate passes 0 for a manual request or 86400000, one day,
     * otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.action.LOAD", null, this, Radio69010_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69010_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * With no menu item yet, the request is remembered in startProgressWhenReady and carried out
     * by onCreateOptionsMenu; with the item, its action view is expanded now and the flag cleared.
     */
    private void startRefreshSpinner() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with an automatic playlist carrying this activity's path, class name id,
     * shuffle mode and repeat off, then passes the ids of the four resource arrays to expand and
     * asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent loadPlaylist = new Intent("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69010_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio69010/radio_playlist_378077_396765_69010";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio69010_PlaylistManager.setCurrentPlaylist(builder.build());
        // Populate the set of resources to expand.
        loadPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69010_track_files);
        loadPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69010_track_titles);
        loadPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69010_track_descriptions);
        loadPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69010_track_types);
        loadPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69010_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadPlaylist);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
     * saved by saveListState, and then decides on automatic playback. A launch track plays only
     * when the service is stopped, or paused on a different playlist, and it is consumed either
     * way. Example: the service is paused on this same playlist, so the pause is kept and the
     * launch track is dropped.
     */
    private void setupListAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69010));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollToPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToPos);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a first-track request there is nothing to play, and playFirstOnConnect
                // is left as it is.
                if (!playFirstOnConnect) return;
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    // Listener for click actions on the track row.
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69010");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneRadio()) menu.add(ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed) menu.add(ITEM_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed) menu.add(ITEM_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed) menu.add(ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Add the ad to the layout and show it.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running info task and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Group ids of the row context menu. They must stay distinct because onContextItemSelected
     * switches on them, and group 14 is handled the same as ITEM_GROUP_PLAY.
     */
    private static final int ITEM_GROUP_TRACK_INFO = 6;
    private static final int ITEM_GROUP_RINGTONE = 1;
    private static final int ITEM_GROUP_NOTIFICATION_SOUND = 2;
    private static final int ITEM_GROUP_ALARM_SOUND = 3;
    private static final int ITEM_GROUP_SHARE = 4;
    private static final int ITEM_GROUP_PLAY = 15;
    private static final int ITEM_GROUP_PAUSE = 16;
    private static final int ITEM_GROUP_STOP = 17;
    private static final int ITEM_GROUP_RESET = 18;
    private static final int ITEM_GROUP_FORCE_CACHE = 11;
    private static final int ITEM_GROUP_CLEAR_FORCED = 12;
    private static final int ITEM_GROUP_RESET_CACHE_ERROR = 13;
    private static final int ITEM_GROUP_DELETE_CACHE = 19;
    /**
     * These codes double as pendingRequestCode values and runtime permission request codes, and
     * must match the switches in setSoundWithPermission and onRequestPermissionsResult.
     * REQUEST_WRITE_SETTINGS is an activity result code and must differ from them.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A case that breaks, for example a disallowed sound or a missing item, still ends at the
     * final return true, so the menu event is consumed; only MENU_ITEM_NONE and unknown groups
     * reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == MENU_ITEM_NONE) {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action, and the item id carries the playlist position set in
        // onCreateTrackMenu.
        switch (item.getGroupId()) {
            case ITEM_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem pendingItem = this.playlist.getItem(id);
                    if (pendingItem != null) {
                        pendingItem.type.isLiveStream();
                        this.pendingItem = pendingItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case ITEM_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // WRITE_SETTINGS is checked before storage permission; a missing grant detours
                    // through the settings screen and onActivityResult, which re-enters
                    // setSoundWithPermission with the stored values.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, id);
                    }
                    return true;
                }
                break;
            case ITEM_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, id);
                    }
                    return true;
                }
                break;
            case ITEM_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_SOUND, id);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, id);
                    }
                    return true;
                }
                break;
            case ITEM_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // describeItem returns an empty string when the item has no title and
                            // no URI; the app name then fills the share text.
                            String text = describeItem(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case ITEM_GROUP_PLAY:
            // Group 14 shares the play action.
            case 14:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69010");
                return true;
            // Pause and stop act only when the row is the current track of this playlist in the
            // service; otherwise the case breaks and the final return still consumes the event.
            case ITEM_GROUP_PAUSE:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case ITEM_GROUP_STOP: {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // For the current service track the player is released and its cached progress zeroed;
            // for any other row only the cached progress is zeroed, which needs the cache service.
            // The list is refreshed and true returned only when something was reset.
            case ITEM_GROUP_RESET: {
                boolean doReset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        doReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        doReset = true;
                    }
                    if (doReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case ITEM_GROUP_FORCE_CACHE: {
                // Ask the cache service to download this item and play it afterwards.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Android
                        // treats intents that differ only in extras as equal, so with a repeated
                        // code and flags 0 an earlier PendingIntent with its old track extras
                        // could be returned instead.
                        int pendingId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = item2.title;
                        Intent playTrackIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", id);
                        playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id);
                        playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio69010_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", trackTitle);
                        // The play intent also carries a PendingIntent that starts a load of the
                        // saved playlist file.
                        Intent loadIntent = Radio69010_PlaylistManager.createLoadIntent(this, "Radio69010_playlist.json");
                        playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, pendingId, playTrackIntent, 0);
                        // With a bound cache service the download is requested directly; otherwise
                        // the same request goes out as a DOWNLOAD command with autoplay on.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                String from = item2.uri;
                                audioCacheService.download(from, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio69010");
                            return true;
                        }
                        // A null PendingIntent still consumes the event after telling the user.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Re-queues the download of a downloadable, non-live item, by direct call when the
            // cache service is bound or by a DOWNLOAD command with autoplay off.
            case ITEM_GROUP_CLEAR_FORCED: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            String from = item2.uri;
                            audioCacheService.queueDownload(from);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item2.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Needs the bound cache service; without it the case does nothing.
            case ITEM_GROUP_RESET_CACHE_ERROR: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE command when the cache service
            // is not bound.
            case ITEM_GROUP_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            String deletePath = item2.uri;
                            audioCacheService.deleteCached(deletePath);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Uses the pendingPermissionTrack stored before the request, because the callback carries no
     * track. A denial or an empty result array sets nothing, and the pending values are cleared
     * for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Builds the controls and list, restores dialog and menu state from the bundle, reads the
     * launch track, and picks the playlist source: an ongoing manager load, a load of the saved
     * expandable playlist, or a playlist built straight from the resource arrays. Playback itself
     * waits for the service binding made in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69010_activity_title);

        // Build the UI.
        ViewStub playerLayoutVS = (ViewStub) findViewById(R.id.music_controls);
        if (playerLayoutVS != null) {
            playerLayoutVS.setLayoutResource(R.layout.radio_controls);
            playerLayoutVS.setInflatedId(View.NO_ID);
            View playerLayout = playerLayoutVS.inflate();
            if (playerLayout == null) {
                playerLayoutVS.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Rows are fixed size, so adapter changes do not remeasure the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet read.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // A restored pendingItem means an info fetch was in progress when the activity was
        // recreated.
        boolean gettingData = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(EXTRA_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) bundle.getParcelable(EXTRA_GETTING_TRACK_INFO);
            gettingData = (pendingItem != null);
            trackInfoTitle = bundle.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(EXTRA_STATUS_TEXT);
            // Shows the restored title at once, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(EXTRA_START_PROGRESS);
            needRefreshAction = bundle.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }
        // Read the launch extras, if there are any.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Starts with no first-track request, so only autoPlayTrack can start playback after
        // connecting.
        playFirstOnConnect = false;

        // Load the playlist for display and playback.
        if (!Radio69010_PlaylistManager.isLoading(this)) {
            // Not loading. Expand it or load it?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio69010_track_types, R.array.Radio69010_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An open or pending info dialog makes the request manual and passes maxAge 0;
                // otherwise 86400000 ms, one day, is passed.
                boolean manualRequest = showingTrackInfo || gettingData;
                long maxAge = (manualRequest ? 0 : 86400000L);
                loadPlaylist(maxAge);
            } else {
                // Not expandable or loading. Load it from the resources instead.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio69010/radio_playlist_378077_396765_69010";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio69010_track_files,
                        R.array.Radio69010_track_titles, R.array.Radio69010_track_descriptions,
                        R.array.Radio69010_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupListAdapter();
            }
        } else {
            // After recreation the restored playlistExpandable and needRefreshAction are kept;
            // only a fresh start recomputes them.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69010_track_types,
                        R.array.Radio69010_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the spinner while the playlist is being expanded.
            if (Radio69010_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set the default volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad and show when loaded.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make note of the current display orientation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // -1 takes the controls' colors from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch.
        applyThemeColors(-1);
    }

    // Tints the player controls; -1 takes the color from the toolbar theme.
    private void applyThemeColors(int color) {
        // When the theme attribute resolves to 0, primaryColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
        }
        // Play, pause, stop, title and time all get primaryColor; each view is optional and
        // skipped when absent.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Package-visible so other classes can launch this screen with a track index to play.
     */
    static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache task, unbinds both services, unregisters the three receivers and drops cached views so
     * the next start looks them up again. The blink stops with the time view left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio69010_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding while serviceBinding is still true also cancels a bind whose connection has
        // not arrived.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            // Stops the progress updater when it was posted on the time view.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopRefreshSpinner();
        // onServiceConnected starts the blink again while paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the audio service with a START action and the cache service, then registers receivers
     * for service state, ringtone results and playlist manager results on the local broadcast
     * manager, so only broadcasts from this process arrive. The closing updateNowPlayingUi relies
     * on an audioService kept from an earlier binding; on the first start it returns at once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Register the audio service status change broadcast receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Register for the ringtone service's broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Register for the playlist manager's broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Runs only for this screen's playlist in a connected service. The title is rewritten only
     * after the cached title view was cleared, and a position of -1 shows 0:00. While playing, one
     * progress tick is scheduled a second later after removing any earlier one, so only one chain
     * runs.
     */
    private void updateNowPlayingUi() {
        if (audioService == null) return;
        if (!isPlaylistPlaying()) return;
        if (audioService.hasTrack()) {

            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String timeStr = (position != -1) ? TimeFormatter.format(position) : "0:00";
            setTimeText(timeStr);
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Ticks once a second while the service plays, reposting itself on the seek bar when one is
     * known and on the time view otherwise; once playback stops nothing reposts it and the chain
     * ends. A position of -1 resets the display to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row under listIndex for setupListAdapter, plus the playlist's
     * state name and current index. NO_POSITION, returned when no row is fully visible, is stored
     * as 0. commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int scrollToPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollToPos == RecyclerView.NO_POSITION) scrollToPos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollToPos);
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
     * On returning to a stopped screen an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED leads to a fresh expansion, SAVED to a load with a one-day
     * age limit, and any other status to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio69010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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

    static final int MENU_ITEM_NONE = -1;

    /**
     * The scroll offset is captured only while the info dialog is showing and its view exists;
     * otherwise the key is absent and onCreate restores 0. pendingItem is saved only when set, so
     * a restored null means no fetch was pending.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            // Save the scroll position of the track info dialog.
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    state.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        state.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(EXTRA_START_PROGRESS, startProgressWhenReady);
        state.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * The share item becomes an always-visible action with its icon when enabled and is removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = super.onCreateOptionsMenu(inflater, menu, true);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, then persists it under
     * PREF_PLAYBACK_MODE, which getPlaybackMode reads first. A null or empty msg suppresses the
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYBACK_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sends the mode through the service's setter, sets it on this playlist and persists it under
     * PREF_REPEAT_MODE; the toast follows the same rule as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shuffle items report unhandled so the superclass also sees them, and repeat items are
     * handled only with a playlist. Stop, current track, refresh and share are always consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69010");
                String label = null;
                Analytics.trackEvent("Radio", "Refresh", label);
                break;
            }
            case R.id.share:
                // Share text order: the service's now playing text unless it is empty or equals
                // no_track, followed by the URI of a remote current item; then describeItem of
                // this playlist's current item; then the app name.
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeItem(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(share);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and starts at its current
     * index; prev and next go through the service when it holds this playlist, and otherwise only
     * move the local index and redraw. The shuffle indicator flips the stored mode, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at the playlist's current index, or 0 without a playlist.
                int startTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", startTrack);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69010");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For the info dialog, the title always shows, falling back to track_has_no_title, while
     * artist, album, year, stream info and description each show with their heading and divider
     * only when non-empty. For the progress dialog, preparing it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfo != null) {
                    String titleString = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) titleString = trackInfoTitle;
                    trackInfo.setText(titleString);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoArtist);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoAlbum);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoYear);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoShoutcast);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoDescription);
                        trackInfo.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // ScrollView clamps scrollTo to its current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // The fetch starts here, each time the progress dialog is prepared. pendingTask holds
            // the running task so that onDestroy and the dialog's cancel listener can cancel it.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a StreamInfoTask unless their URL failed last time, in
                    // which case empty stream info is shown at once. Other items read tags: assets
                    // through MetadataLoadTask and anything else through RemoteInfoTask.
                    if (item.type.isLiveStream()) {
                        // Live stream - an internal stream info check.
                        if (isNotLastBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                                public void onLoaded(TrackMetadata2 trackInfo) {
                                    showTrackInfo(item, trackInfo, null);
                                }

                                // Only HTTP and bad HTML errors mark the URL, so a later request
                                // for the same stream skips the network.
                                public void onError(String url, int code) {
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo(), null);
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback callback = new MetadataCallback() {
                            public void onMetadata(TrackMetadata metadata) {
                                // Rows are redrawn through the handler after the info is handed to
                                // showTrackInfo.
                                showTrackInfo(item, null, metadata);
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            // Local asset metadata.
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "radio" and uri "a.mp3" open "radio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            String msg = getString(R.string.error_unable_to_get_metadata_for_file, item.uri);
                                            Toast.makeText(Radio69010.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote metadata.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item gives an error toast and an analytics event instead of a
                    // fetch.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(Radio69010.this, R.string.unable_to_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A null URL counts as bad, so no stream info task starts for it.
     */
    private boolean isNotLastBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Drops the pending task and item, then on the handler removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog. Stream info supplies the title suffix and the
     * listener lines, tags supply artist, album and year, and either argument may be null.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata, final TrackMetadata tags) {
        audioTrackReset();
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String line = System.getProperty("line.separator");
                    String shoutcast;
                    // The empty stream info is recognised by identity with getEmptyStreamInfo's
                    // result. Example: item title "Station" and song title "Tune" give "Station",
                    // two line separators, then "Tune".
                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
                        String title = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + line + line + metadata.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // A nonzero status reads as online.
                        shoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += line
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += line + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += line + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += line + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags only.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String eventLabel;
                    // The label records whether this item's URL is currently marked bad.
                    if (isNotLastBadHtml(item.uri)) {
                        eventLabel = "Valid 7.html";
                    } else {
                        eventLabel = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", eventLabel);
                }
            });
        }
    }

    /**
     * Only forgets the task and item; it does not cancel the task.
     */
    private void audioTrackReset() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Dialogs are created once per id and reused until removeDialog, while onPrepareDialog runs on
     * every show. OK or cancel on the info dialog clears showingTrackInfo so recreation does not
     * reopen it. Cancelling the progress dialog cancels a running task and removes the dialog so
     * the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = null;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Radio69010.this.pendingTask != null) {
                            Radio69010.this.pendingTask.cancel(true);
                            Radio69010.this.pendingTask = null;
                            Radio69010.this.pendingItem = null;
                            Radio69010.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    private static final String PREF_PLAYBACK_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The stored preference comes first; if absent, this playlist's mode, then the service's, then
     * SEQUENTIAL. A stored string that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String stored = getActivityPrefs().getString(PREF_PLAYBACK_MODE, null);
        Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Mode preferences live in this named file, apart from getPreferences, which holds the list
     * scroll and playback state.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * False without a bound cache service or a non-empty file name; otherwise the cache service
     * supplies the path whose existence is tested.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Brings the cache state of the playlist's items up to date.
    final class CacheRefreshTask extends AsyncTask {
        // Owner of this task.
        Radio69010 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        // Refresh the list if any cache state changed.
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled()) {
                if (hasChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean requireUpdate = false;
            Playlist playlistToUpdate = owner.playlist;
            AudioService currentService = owner.audioService;
            if (playlistToUpdate != null && owner.audioCacheService != null) {
                // Both checks are read once before the loop, so every item in one run is judged
                // under the same conditions.
                String storageState = Environment.getExternalStorageState();
                boolean canUseCache = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean samePlaylist = playlistToUpdate.isSamePlaylist(currentService.getPlaylist());
                    AudioItem currentItem = null;
                    if (samePlaylist) {
                        currentItem = currentService.getCurrentItem();
                    } else {
                        // For another playlist this value has no effect, because both uses of
                        // nowPlaying below are combined with samePlaylist.
                        currentItem = AudioItem.empty();
                    }
                    int size = playlistToUpdate.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemN = playlistToUpdate.getItem(i);
                        if (itemN != null) {
                            String path = itemN.uri;
                            boolean nowPlaying = itemN.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    // The forced file is gone or unusable: mark it as not cached.
                                    if (!(canUseCache && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCached(path, false);
                                        requireUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(path, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    requireUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only for downloadable, non-live
                                // items, and only when NetworkState allows downloads at this
                                // moment.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (itemN.isDownloadable() && !itemN.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(itemN.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !nowPlaying)) {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    requireUpdate = true;
                                }
                            }
                            if (samePlaylist && nowPlaying) {
                                // Mirror the service's playback state on the current item.
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    requireUpdate = true;
                                } else if (currentService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    requireUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only check that cached files still exist.
                    int size = playlistToUpdate.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemN = playlistToUpdate.getItem(i);
                        if (itemN != null) {
                            String path = itemN.uri;
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (canUseCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        // A present file needs no change and does not count as an
                                        // update.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemCached(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(path, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                requireUpdate = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            Boolean hasChanged = new Boolean(requireUpdate);
            return hasChanged;
        }
    }

    /**
     * Ignores everything unless the service holds this screen's playlist. State changes reset or
     * resume the seek bar, time, title, buttons and blink and then redraw every row; position
     * changes move the seek bar and time; now playing text and errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // Not our concern.
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws otherwise.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateStr);
                switch (playerState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // becomes an empty title unless the title already shows no_track, so a stopped
                // screen does not show track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here.
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
