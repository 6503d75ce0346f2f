package com.mivorio.dev396765.app378077;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-menu listener, so the adapter's callbacks land in onTrackClick and onCreateTrackMenu below.
 */
public class Radio68928
    extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
    /**
     * String resource id of the app name, -1 until onCreate looks it up through AppInfo; it
     * supplies the fallback "listening to" text when a share message would otherwise be empty.
     */
    int appNameResId = -1;
    /**
     * Carries the pending sound type (one of the *_SOUND_PERMISSION_REQUEST_CODE values) across
     * the rationale dialog, the system write-settings screen and the permission callback; -1 means
     * no request is in progress.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting on a permission grant, read by
     * onRequestPermissionsResult and onActivityResult once the grant arrives; -1 when nothing
     * waits.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten from PodcastPreferences at every onStart, so the STREAM value only holds before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that quick successive showToast calls replace the visible text
     * instead of queueing one toast after another.
     */
    private Toast toast = null;
    /**
     * Colour applied with SRC_IN to the play, pause and stop icons and to the title and time text;
     * applyToolbarTint replaces this default from the toolbar theme or from the swatch callback.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Derived from primaryTint and the toolbar theme in applyToolbarTint.
     */
    private int accentTint = 0xdfffffff;
    /**
     * Last palette swatch reported by onToolbarSwatchReady, used as the music controls'
     * background.
     */
    private int swatchColor;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view is missing; it is saved
     * in instance state and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService on the player connection and cleared only in onStop; with
     * serviceBound it stops onStart and playTrack from binding twice while a bind is still
     * pending.
     */
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; with them false the ringtone, notification and alarm actions are
     * neither offered nor performed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-row share entry and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share action to the toolbar with its icon, false
     * removes it from the menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Flipped on every blinker tick; the tick shows the time view when this is true and hides it
     * when false, so consecutive ticks make the time flash.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Takes the return value of bindService in onStart, so it is already true while the cache
     * binding is still pending; onStop unbinds whenever it is set.
     */
    private boolean cacheConnected;
    /**
     * Display rotation captured once in onCreate.
     */
    private int lastDisplayRotation = -1;
    private AudioService audioService;
    private TrackInfoTask cacheLoader;
    /**
     * Binding to AudioService, requested from onStart and from playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is this app's ServiceBinder, which hands out the service through a
            // reference; the service obtained can be null, so every use below is guarded.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and button visibility now that a service is available.
            updatePlaybackUi();
            // A paused player on this playlist shows its time steadily, so the blink is stopped
            // and the time left visible.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.stop();
                    }
                    if (timeView != null)
                    {
                        timeView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Reconciles the activity's playlist with the service's: an empty or missing service
            // playlist is replaced by this one without auto-play, while an equal playlist is
            // adopted so the rows show the service's own current index and state.
            if (playlist != null && audioService != null)
            {
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is written to the service each time this activity hands it a
                    // playlist, matching the PLAYER_TYPE extra the activity sends in its intents.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(sp))
                    {
                        // Adopting the service's instance means later index changes made by the
                        // service are visible to the activity and its adapter.
                        playlist = sp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                // A track requested through the AUTO_PLAY_TRACK intent extra is played once the
                // service exists, then the request is cleared so a reconnect does not restart it;
                // autoPlayPending plays from index 0 instead.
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
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared here. onStop still unbinds, because serviceBinding
            // stays set.
            serviceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService; on connect it starts a CacheSyncTask that checks each playlist
     * item's cache record against the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheConnected = true;
            // The cache service is pointed at its data file before the load request, and the sync
            // task is started after the load is requested.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68928_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // host must be set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.host = Radio68928.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clearing the flag lets the next onStart bind again.
            cacheConnected = false;
            cacheLoader = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Each tick toggles the time view between visible and invisible; the tick interval belongs to
     * BlinkTimer, and start and stop are driven by the playback state handlers.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override 
        public void run()
        {
            if (timeView != null)
            {
                if (timeBlinkVisible)
                {
                    timeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and time text, then reposts itself one
     * second later only while the service reports playing, so ticking ends by itself after a pause
     * or stop. A position of -1 shows 0:00; any other value goes through TimeFormatter.format.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The repost goes to the seek bar when one is cached and otherwise to the time
                    // view.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static flag initialised to true.
     */
    private static boolean enabledByDefault = true;
    /**
     * One checker shared by every instance, queried in isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * type is one of the *_SOUND_PERMISSION_REQUEST_CODE values (1 to 3) and doubles as the
     * permission request code, so onRequestPermissionsResult can route on it. The result callback
     * does not carry the track index, so it is kept in pendingPermissionTrack. Both fields return to
     * -1 once the request ends or is declined.
     */
    private void applyWithStoragePermission(final int type, final int trackIndex)
    {
        // WRITE_EXTERNAL_STORAGE is checked at runtime before the ringtone service is asked to
        // write the sound file.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permissionRequestCode = type;
        pendingPermissionTrack = trackIndex;
        // Without the grant, the user first sees a rationale dialog when the platform asks for
        // one; otherwise the permission is requested at once with type as the request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Show an explanation to the user; the permission is requested once the user agrees.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    // The positive button issues the request with the stored code, and the answer
                    // arrives in onRequestPermissionsResult.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68928.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            // Any button other than positive falls through to the negative case
                            // and drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or by touching outside drops the pending request exactly
                // like the negative button.
                OnCancelListener cancelListener = new OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { permission }, type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                // Already granted, so the type is routed straight to startSetRingtone, and the
                // pending fields are cleared because no callback will follow.
                case SYSTEM_SOUND_PERMISSION_REQUEST_CODE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }
    
    /**
     * trackIndex is the track's playlist index. Requires mounted external storage. Live streams are
     * refused, and so is a ringtone on devices without a phone radio. Otherwise SetRingtoneService
     * does the work with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        // Both MEDIA_MOUNTED and a readable playlist item are required; each failure is reported
        // with its own long toast instead of starting the service.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // isValidIndex guards getItem, so an out-of-range index ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // The toast names the sound type through getRingtoneTypeName; for example
                        // TYPE_ALARM inserts the alarm_sound string.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The phone-radio check only blocks TYPE_RINGTONE; notification and alarm
                        // sounds are still set on such devices.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item, the playlist folder and the RingtoneManager type travel as
                            // extras; outcomes are broadcast back as RINGTONE_SET or ERROR and
                            // received by SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Pause is shown and play hidden only when start is true and the service holds this playlist;
     * otherwise play is shown. For example, start true while the service plays another playlist
     * still shows play, because thisPlaylist is false.
     */
    private void updatePlayPauseButtons(boolean start)
    {
        boolean thisPlaylist = start && isPlayingThisPlaylist();

        // Button references are looked up lazily; when the layout lacks a button its visibility
        // step is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (thisPlaylist)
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
            if (thisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The time view is found lazily; with no such view in the layout the text is dropped silently.
     */
    private void setCurrentTime(String text)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }
    
    /**
     * statusText is updated before the view lookup, so saved state and the Stopped handling see
     * the title even when no title view exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }
    
    /**
     * True for a non-null URL that differs from lastBadHtml. Example: after a stream request for
     * URL u ends with an HTTP error, lastBadHtml is u, so a second info request for u returns
     * false and the dialog is shown with empty stream info instead of fetching again.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }
    
    /**
     * Null or empty messages are ignored, and the shared toast's text is replaced in place.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist's current index is set first so the playlist handed to the service already
     * points at the chosen track.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter; without an adapter, item or service the method stops
        // after moving the index.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // The service is started with its play action as well as bound, so playback is not
            // tied to this activity's binding; TRACK_INDEX names the track to play.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final String action = audioService.getPlayAction();
            final Class<?> targetClass = audioService.getClass();
            Intent startIntent = new Intent(action, null, this, targetClass);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Dropping the cached title view makes updatePlaybackUi set the title from the
            // service's now-playing text, because it only does that while titleView is null.
            titleView = null;
            // serviceBinding is set before bindService so onStart does not issue a second bind;
            // when already bound the screen is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts registered in onStart; every action is ignored
     * unless the service currently holds this activity's playlist.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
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
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant exactly, since valueOf throws
                // for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing: title from the service, pause button shown, blinking time
                    // signalling buffering, and progress reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null)
                        {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: updatePlaybackUi restarts the progress ticker, and the time keeps
                    // blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null)
                        {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the blink stops and the time stays visible at the paused position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                        if (timeView != null)
                        {
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped: the seek bar is looked up again because onStop drops the cached
                    // reference; progress resets, play is shown, and any title other than the
                    // no_track text is blanked.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null)
                        {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. When the player is stopped and the title
                // is not already no_track, the text is blanked; for example stopped with
                // statusText "Song" and incoming "Station" leaves the title empty.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title slot; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
        
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override 
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling here.
        }
        
    }
    
    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; both actions are
     * recognised but lead to no further handling.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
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
     * Receives Radio68928_PlaylistManager results: a loaded or expanded playlist replaces the
     * activity's one, a failed load falls back to expansion, and errors stop the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override 
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playAfterLoading = false;
            if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: the service takes the
                // new list only when it has none or holds the same list.
                playAfterLoading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is forced OFF on the incoming list while shuffle comes from stored
                // preferences.
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getShuffleMode();
                // The manager hands the result over through a static getter; null leaves the
                // current playlist untouched.
                Playlist pl = Radio68928_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // applyPlaylist keeps the service's current track on the new list,
                    // refreshTrackList rebinds the adapter, and savePlaylist writes the result
                    // back to Radio68928_playlist.json.
                    applyPlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (playAfterLoading)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Same steady-time handling for a paused player as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                            if (timeView != null)
                            {
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same takeover rule as for a loaded list; no save is issued here because
                // expandPlaylist asks the manager to save after expanding.
                playAfterLoading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Radio68928_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    applyPlaylist(playlist);
                    refreshTrackList();
                    if (playAfterLoading)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS names a PlaylistStatus constant; only ERROR_EXPANDING stops the refresh
                // spinner, while load and save errors leave the screen as it is.
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position when it is the same list.
    private void applyPlaylist(Playlist newPlaylist)
    {
        // Needs both a service and a list; when the service has no playlist, the new one is handed
        // over without index recovery.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                if (!current.matches(playlist))
                {
                    // A different playlist on the service is left alone and the new list is not
                    // handed over.
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Recovers the playing track's position in the new list: the service's index
                    // is kept when it still points at the service's current item, otherwise the
                    // item is searched by identity and then by URI. Example: the service plays X
                    // at index 4 of the old list and X is third in the new list, so index becomes
                    // 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows show play or pause correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist()
    {
        // The playlist is published through the manager's static setter before startService
        // because the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.action.SAVE", null, this, Radio68928_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68928_playlist.json");
        Radio68928_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Sets shuffle on the activity's playlist and separately on the service's playlist, which can
     * be a different instance, then stores the mode name so getShuffleMode returns it later.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message)
    {
        Playlist pl = playlist;
        if (pl != null)
        {
            pl.shuffleMode = order;
        }
        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }
        else
        {
            pl = null;
        }
        if (pl != null)
        {
            pl.shuffleMode = order;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_PLAYLIST_MODE, order.name());
                // commit writes synchronously, so the stored mode is in place before a following
                // getShuffleMode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            // The confirmation toast is skipped when message is null or empty, as the options menu
            // passes.
            showToast(message);
        }
    }

    /**
     * The service gets the new mode through its own setter, the activity's playlist gets it
     * directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        Playlist pl = playlist;
        if (pl != null)
        {
            pl.repeatMode = mode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Called from the stream info task's callback; clears the task state, then posts the dialog
     * work to the UI handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not only dismissed, so the next showDialog
                    // builds a fresh one with a new cancel listener.
                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // Stream data is used only for a non-null result that is not the shared empty
                    // instance, compared by identity. A song title is set two line separators
                    // below the station title, for example "Station" then a blank line then
                    // "Tune".
                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo())
                    {
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of server statistics: online or offline from a non-zero
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // from its own string resource.
                        String shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine +
                            getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        trackInfoShoutcast = shoutcast;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top; only a restored dialog keeps its saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the trackInfo* fields into the
                    // dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Used when the app may not write system settings; the pending type and track are stored first
     * because the grant returns through onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        permissionRequestCode = type;
        pendingPermissionTrack = trackIndex;
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The write-settings screen opens for this package, and its result comes
                        // back under WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        OnCancelListener cancelListener = new OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside touches.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener choiceListener, OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok_button, choiceListener)
            .setNegativeButton(R.string.cancel_button, choiceListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Track index requested through the AUTO_PLAY_TRACK intent extra, -1 when none; it is consumed
     * once, by onServiceConnected or refreshTrackList, whichever sees a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback from index 0; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The local broadcast manager is obtained here because onStart registers the receivers
        // through it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68928_activity_title);
        
        // The controls stub is replaced with the radio_controls layout; with NO_ID as the inflated
        // id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Play, pause and stop are wired to onClick here; the remaining ids onClick handles are
        // not wired in this method.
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
        // Fixed size lets the list skip relayout when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track-info dialog state and refresh flags; a saved trackInfoItem marks that
        // an info lookup was in progress.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (trackInfoItem != null)
            {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null)
            {
                // The title is restored from statusText when one was saved.
                setTrackTitle(statusText);
            }
            refreshProgressRunning = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // An absent extra yields -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON and other
        // playlists are built synchronously from the resource arrays; when the manager is busy,
        // its result will arrive through PlaylistManagerReceiver.
        if (!Radio68928_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68928_track_types, R.array.Radio68928_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // The maximum age is 86400000 ms (24 hours) on a normal start and 0 while
                // track-info dialog state is being restored.
                startLoadPlaylist((hasTrackInfo || showingTrackInfo ? 0L : 86400000L));
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68928/radio_playlist_378077_396765_68928";
                // Files, titles, descriptions and types come from four parallel resource arrays;
                // the id is set to the class name, and repeat is OFF as for manager-built lists.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68928_track_files, R.array.Radio68928_track_titles, R.array.Radio68928_track_descriptions, R.array.Radio68928_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start with the manager busy, the expandable and refresh flags are derived
            // from the resources; after recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = refreshActionNeeded = Playlist.isExpandable(this, R.array.Radio68928_track_types, R.array.Radio68928_track_files);
            }
            // An expansion already in progress shows the refresh indicator, which is stopped when
            // PLAYLIST_EXPANDED or an ERROR arrives.
            if (Radio68928_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastDisplayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTint to take the colour from the toolbar theme.
        applyToolbarTint(-1);
    }

    /**
     * The activity's list; it can be replaced by the manager's result or by the service's equal
     * instance in onServiceConnected.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * seekBar and titleView are dropped in onStop and looked up again when needed.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    
    /**
     * Keys in the audio preferences file read and written by getShuffleMode, setPlaybackOrder and
     * setRepeatMode.
     */
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Stored by savePlaybackPosition in the activity's private preferences.
     */
    private static final String PREFERENCE_CURRENT_INDEX = "currentTrack";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    
    /**
     * Instance-state keys for the refresh and expansion flags.
     */
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Builds the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row and serves any pending auto-play request.
     */
    private void refreshTrackList()
    {
        RecyclerView rv = recyclerView;
        if (rv == null)
        {
            return;
        }
        if (rv.getAdapter() == null)
        {
            rv.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68928));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) rv.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Uses the activity's own preferences, where savePlaybackPosition stores the first fully
        // visible row.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null)
        {
            int scrollPosition = sp.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist, since && binds tighter than ||. Example: paused on this playlist, so
                // nothing plays, yet the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * A named preferences file separate from getPreferences, which holds the scroll position and
     * player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
        return sp;
    }
    
    /**
     * Order of precedence: stored preference, then this playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name must match a ShuffleMode constant, since valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String stored = getAudioPreferences().getString(PREFERENCE_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, 0 when none is, with the playlist's playback state name
     * and current index; committed synchronously.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt(PREFERENCE_LIST_INDEX, position);
                    if (playlist != null)
                    {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_CURRENT_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whatever the playback state;
     * the receivers, the controls and updatePlaybackUi all use it as their gate.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is reloaded into the same container onCreate filled.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The track-info dialog's content, its scroll offset and the refresh flags are saved so
        // onCreate can rebuild them.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable(INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(INSTANCE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, refreshProgressRunning);
        savedInstanceState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, refreshActionNeeded);
        savedInstanceState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * From API level 23 writing system settings needs a user grant that Settings.System.canWrite
     * reports; earlier levels count it as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Counts the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE, and also
     * when no TelephonyManager is available.
     */
    private boolean isPhoneCapable()
    {
        boolean phoneCapable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            phoneCapable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneCapable;
    }

    /**
     * Kept apart from the permission request codes 1 to 3 so onActivityResult can recognise the
     * settings screen's return.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    
    /**
     * The manager is seeded with an empty playlist carrying the same path, source, modes and id as
     * onCreate uses, then builds tracks from the resource ids, saves the result, and answers with
     * PLAYLIST_EXPANDED or ERROR.
     */
    protected void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68928_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68928/radio_playlist_378077_396765_68928";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The seed playlist is handed over through the static setter before startService, as the
        // intent carries only resource ids and options.
        Radio68928_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68928_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68928_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68928_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68928_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68928_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshProgress();
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
     * expandPlaylist.
     */
    protected void startLoadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.action.LOAD", null, this, Radio68928_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68928_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Value of getCurrentIndex when no track is selected, checked before sharing the playlist's
     * current item.
     */
    private static final int NO_PLAYLIST_INDEX = -1;
    /**
     * Set when progress is requested before the refresh menu item exists; onCreateOptionsMenu then
     * starts the indicator, and the flag is saved across recreation.
     */
    private boolean refreshProgressRunning;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean refreshActionNeeded;
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * With the menu item present, its action view is expanded as the indicator; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    protected void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressRunning = false;
        }
        else
        {
            refreshProgressRunning = true;
        }
    }
    
    /**
     * Collapses the indicator and always clears the pending flag, so a later menu rebuild does not
     * restart it.
     */
    protected void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressRunning = false;
    }

    /**
     * Text fields copied into the track-info dialog by onPrepareDialog; they are saved in instance
     * state so a recreated activity shows the same dialog content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched; its presence after recreation tells onCreate a lookup was
     * running.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Last stream URL whose info request ended in an HTTP or bad-page error, compared in
     * isNewBadHtml; volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask2 trackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;
    
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
 
    @Override 
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children; OK and cancel both clear showingTrackInfo so a recreated activity
                // does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                        {
                            @Override 
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new OnCancelListener()
                        {
                            @Override 
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case DIALOG_RETRIEVING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so the next request builds it afresh.
                progress.setOnCancelListener(new OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                            }
                        }
                    });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override 
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each section shows its heading, divider and text only when its text is non-empty
                // and hides all three otherwise; the title instead falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View vArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View vArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (vArtistHeading != null)
                        {
                            vArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (vArtistLine != null)
                        {
                            vArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (tvArtist != null)
                        {
                            tvArtist.setText(trackInfoArtist);
                            tvArtist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vArtistHeading != null)
                        {
                            vArtistHeading.setVisibility(View.GONE);
                        }
                        if (vArtistLine != null)
                        {
                            vArtistLine.setVisibility(View.GONE);
                        }
                        if (tvArtist != null)
                        {
                            tvArtist.setVisibility(View.GONE);
                        }
                    }
                    View vAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View vAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (vAlbumHeading != null)
                        {
                            vAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (vAlbumLine != null)
                        {
                            vAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (tvAlbum != null)
                        {
                            tvAlbum.setText(trackInfoAlbum);
                            tvAlbum.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vAlbumHeading != null)
                        {
                            vAlbumHeading.setVisibility(View.GONE);
                        }
                        if (vAlbumLine != null)
                        {
                            vAlbumLine.setVisibility(View.GONE);
                        }
                        if (tvAlbum != null)
                        {
                            tvAlbum.setVisibility(View.GONE);
                        }
                    }
                    View vYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View vYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (vYearHeading != null)
                        {
                            vYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (vYearLine != null)
                        {
                            vYearLine.setVisibility(View.VISIBLE);
                        }
                        if (tvYear != null)
                        {
                            tvYear.setText(trackInfoYear);
                            tvYear.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vYearHeading != null)
                        {
                            vYearHeading.setVisibility(View.GONE);
                        }
                        if (vYearLine != null)
                        {
                            vYearLine.setVisibility(View.GONE);
                        }
                        if (tvYear != null)
                        {
                            tvYear.setVisibility(View.GONE);
                        }
                    }
                    View vShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View vShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (vShoutcastHeading != null)
                        {
                            vShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (vShoutcastLine != null)
                        {
                            vShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tvShoutcast != null)
                        {
                            tvShoutcast.setText(trackInfoShoutcast);
                            tvShoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vShoutcastHeading != null)
                        {
                            vShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (vShoutcastLine != null)
                        {
                            vShoutcastLine.setVisibility(View.GONE);
                        }
                        if (tvShoutcast != null)
                        {
                            tvShoutcast.setVisibility(View.GONE);
                        }
                    }
                    View vDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View vDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (vDescriptionHeading != null)
                        {
                            vDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (vDescriptionLine != null)
                        {
                            vDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tvDescription != null)
                        {
                            tvDescription.setText(trackInfoDescription);
                            tvDescription.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the restored offset is applied after the new text has
                                // been laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (vDescriptionHeading != null)
                        {
                            vDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (vDescriptionLine != null)
                        {
                            vDescriptionLine.setVisibility(View.GONE);
                        }
                        if (tvDescription != null)
                        {
                            tvDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_RETRIEVING_TRACK_INFO:
                // Each time the progress dialog is shown, its preparation starts a lookup: stream
                // info for live streams, embedded metadata from an asset file descriptor, or a
                // remote lookup for other URIs.
                final AudioItem ti = trackInfoItem;
                if (ti != null)
                {
                    if (ti.type.isLiveStream())
                    {
                        // A live stream whose URL has not failed before is fetched; a URL that
                        // failed earlier shows the dialog at once with empty stream info.
                        if (isNewBadHtml(ti.uri))
                        {
                            trackInfoItem = ti;
                            StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 metadata) {
                                    showTrackInfo(ti, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only HTTP and bad-page errors are remembered, so other
                                    // failures allow a retry of the same URL.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { ti.uri });
                        }
                        else
                        {
                            showTrackInfo(ti, TrackMetadata2.getEmptyStreamInfo());
                        }
                    }
                    else
                    {
                        trackInfoItem = ti;
                        // The metadata result fills artist, album and year, blank when metadata is
                        // null, and opens the info dialog without stream statistics.
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                trackInfoTitle = ti.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = ti.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        if (ti.isAsset())
                        {
                            MetadataLoadTask metaTask = new MetadataLoadTask(listener);
                            trackInfoTask = metaTask;
                            try
                            {
                                String path = ti.uri;
                                // A non-empty playlist folder prefixes the asset path; for example
                                // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                metaTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                            trackInfoTitle = ti.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = ti.description;
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { ti.uri });
                        }
                    }
                }
                else
                {
                    // With no item, an empty info dialog is shown.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                trackInfoTitle = "";
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                                trackInfoShoutcast = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }
    
    @Override 
    public void onTrackClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68928");
    }
    
    @Override 
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id selects the action, which is
        // how onContextItemSelected recovers both.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone radio here, while the notification and alarm entries
            // only check their flags.
            if (ringtoneAllowed && isPhoneCapable())
            {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
 
    @Override 
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An item id of -1 carries no row position, so the item goes to the base class.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case GROUP_SHOW_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Setting trackInfoItem before showDialog lets onPrepareDialog start the
                        // lookup for this item.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_SET_RINGTONE:
                if (ringtoneAllowed)
                {
                    // Write-settings access is checked first; only with it does the
                    // storage-permission step run, and the sound type picked here travels through
                    // both steps as the request code.
                    if (canWriteSettings())
                    {
                        applyWithStoragePermission(SYSTEM_SOUND_PERMISSION_REQUEST_CODE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SYSTEM_SOUND_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyWithStoragePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyWithStoragePermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    int error = 0;
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null)
                        {
                            // The text comes from buildListeningText, and an empty result falls
                            // back to "listening to" with the app name.
                            String message = buildListeningText(ai);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        error = R.string.error_no_playlist;
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    else if (error != 0)
                    {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        // Separate request codes keep the two PendingIntents apart, since
                        // PendingIntent matching ignores extras; the play intent carries the
                        // track, player type, playlist id, manager prefix, optional title and a
                        // PendingIntent that reloads the saved playlist.
                        int reqId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = ai.title;
                        Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (list != null)
                        {
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68928_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        Intent plIntent = Radio68928_PlaylistManager.createLoadIntent(this, "Radio68928_playlist.json");
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, reqId, intent, 0);
                        // Without a PendingIntent nothing is downloaded and the handler returns at
                        // once.
                        if (pi == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the download call directly; otherwise
                        // AudioCacheService is started with the same URI and the auto-play
                        // PendingIntent as extras.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(ai.uri, false, true, pi);
                        }
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", ai.uri);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pi);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68928");
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    // Only downloadable, non-stream items are queued.
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(ai.uri);
                        }
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", ai.uri);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null)
                    {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            case GROUP_PLAY_TRACK:
            case GROUP_PLAY_MEDIA:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68928");
                break;
            case GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final String action = audioService.getPauseAction();
                    final Class<?> targetClass = audioService.getClass();
                    Intent pauseIntent = new Intent(action, null, this, targetClass);
                    startService(pauseIntent);
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final String action = audioService.getStopAction();
                    final Class<?> targetClass = audioService.getClass();
                    Intent stopIntent = new Intent(action, null, this, targetClass);
                    startService(stopIntent);
                }
                break;
            case GROUP_RESET:
                // Resetting the current track releases the player and clears its stored progress;
                // for other tracks only the progress is cleared, which needs a bound cache
                // service, and rows are redrawn only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean needNotify = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needNotify = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            needNotify = true;
                        }
                    }
                    if (needNotify)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE_DOWNLOADED_COPY:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(ai.uri);
                        }
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", ai.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Example: title "Song", album "A", artist "B", no year gives "Song (A, B)". A shareable item
     * then appends " " and its uri. With no title the uri alone is used. A non-empty result is
     * wrapped in the listening_to text.
     */
    private String buildListeningText(AudioItem ai)
    {
        String infoString = "";
        if (ai != null)
        {
            String title = ai.title;
            if (title != null && title.length() > 0)
            {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean needAlbum = album != null && album.length() > 0;
                boolean needArtist = artist != null && artist.length() > 0;
                boolean needYear = year != null && year.length() > 0;
                infoString = title;
                // Parts join in album, artist, year order inside one pair of parentheses; for
                // example album "A" and year "2001" without artist give "Song (A, 2001)", and only
                // a year gives "Song (2001)".
                if (needAlbum || needArtist || needYear)
                {
                    infoString = title + " (";
                    if (needAlbum)
                    {
                        infoString += album;
                        if (needArtist)
                        {
                            infoString += ", " + artist;
                        }
                        if (needYear)
                        {
                            infoString += ", " + year;
                        }
                    }
                    else if (needArtist)
                    {
                        infoString += artist;
                        if (needYear)
                        {
                            infoString += ", " + year;
                        }
                    }
                    else if (needYear)
                    {
                        infoString += year; 
                    }
                    infoString += ")";
                }
                if (ai.isRemote())
                {
                    if (infoString.length() > 0)
                    {
                        infoString += " ";
                    }
                    infoString += ai.uri;
                }
            }
            else
            {
                String filePath = ai.uri;
                if (filePath != null && filePath.length() > 0)
                {
                    infoString = ai.uri;
                }
            }
        }
        return infoString.length() > 0 ? getString(R.string.listening_to, infoString) : "";
    }

    @Override 
    protected void onUserLeaveHint()
    {
    }

    @Override 
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string is reported to analytics.
        String title = getString(R.string.Radio68928_activity_title);
        return title;
    }

    @Override 
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override 
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override 
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override 
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override 
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override 
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, the grant is read again through
        // canWriteSettings rather than from resultCode; a grant resumes the stored request with
        // the storage step, and a refusal clears it.
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && pendingPermissionTrack != -1)
                    {
                        applyWithStoragePermission(permissionRequestCode, pendingPermissionTrack);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        // The base class still sees every result, including the settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override 
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override 
    public void onClick(View view)
    {
        // Views are told apart by id; an id with no matching branch is ignored.
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the activity's playlist to the service and starts its current index, 0
            // when there is no playlist, with player type 3.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final String action = audioService.getPlayAction();
                final Class<?> targetClass = audioService.getClass();
                Intent startIntent = new Intent(action, null, this, targetClass);
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68928");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final String action = audioService.getPauseAction();
                final Class<?> targetClass = audioService.getClass();
                Intent pauseIntent = new Intent(action, null, this, targetClass);
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final String action = audioService.getStopAction();
                final Class<?> targetClass = audioService.getClass();
                Intent stopIntent = new Intent(action, null, this, targetClass);
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only this playlist's index moves and the rows are redrawn, with no playback started.
            if (isPlayingThisPlaylist())
            {
                final String action = audioService.getPreviousAction();
                final Class<?> targetClass = audioService.getClass();
                Intent prevIntent = new Intent(action, null, this, targetClass);
                startService(prevIntent);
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
                final String action = audioService.getNextAction();
                final Class<?> targetClass = audioService.getClass();
                Intent nextIntent = new Intent(action, null, this, targetClass);
                startService(nextIntent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored or fallback mode
            // from getShuffleMode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String txt = getString(R.string.audio_shuffle_is_on);
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, txt);
            }
            else
            {
                String txt = getString(R.string.audio_shuffle_is_off);
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, txt);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode rm = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (rm)
            {
                case OFF:
                {
                    String txt = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, txt);
                    break;
                }
                case ONE_TRACK:
                {
                    String txt = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, txt);
                    break;
                }
                case ALL_TRACKS:
                {
                    String txt = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, txt);
                    break;
                }
                default:
                    break;
            }
        }
    }
 
    @Override 
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        int menuId = R.menu.radio_list_options_menu;
        inflater.inflate(menuId, menu);
        // The share entry is pinned as a toolbar action with the share icon when shareMenuShown is
        // true, and removed otherwise.
        if (shareMenuShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when a refresh is possible, and a progress request made
        // before the menu existed is started now.
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRunning)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The base class's three-argument variant finishes the menu and decides the return value.
        boolean parentCreatedOptions = super.onCreateOptionsMenu(inflater, menu, true);
        return parentCreatedOptions;
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Branches that handle the item set defaultReturn; the shuffle branches leave it false so
        // the base class also receives those items.
        boolean defaultReturn = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track)
        {
            defaultReturn = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.refresh)
        {
            defaultReturn = true;
            // The scroll row is saved before the list is rebuilt, so refreshTrackList can return
            // to it.
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio68928");
            Analytics.trackEvent("Radio", "Refresh", null);
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                defaultReturn = true;
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF; 
                setRepeatMode(rm, null);
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                defaultReturn = true;
                Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS; 
                setRepeatMode(rm, null);
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                defaultReturn = true;
                Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK; 
                setRepeatMode(rm, null);
            }
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            defaultReturn = false;
            Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL; 
            setPlaybackOrder(sm, null);
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            defaultReturn = false;
            Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE; 
            setPlaybackOrder(sm, null);
        }
        else if (itemId == R.id.stop)
        {
            defaultReturn = true;
            if (audioService != null)
            {
                final String action = audioService.getStopAction();
                final Class<?> targetClass = audioService.getClass();
                Intent stopIntent = new Intent(action, null, this, targetClass);
                startService(stopIntent);
            }
        }
        else if (itemId == R.id.share)
        {
            defaultReturn = true;
            String message = "";
            // Sharing prefers the service's now-playing text plus the URI of a remote current
            // item, then the playlist's current item, and finally the app-name fallback.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += ai.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != NO_PLAYLIST_INDEX)
            {
                AudioItem ai = playlist.getCurrentItem();
                message = buildListeningText(ai);
            }
            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
        }
        if (!defaultReturn)
        {
            defaultReturn = super.onOptionsItemSelected(item);
        }
        return defaultReturn;
    }

    @Override 
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so refreshTrackList can restore it.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override 
    protected void onDestroy()
    {
        // A running lookup is cancelled so its callback does not show a dialog for a destroyed
        // activity; the service reference is dropped and the time blink stopped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blink runs while playing, so it is stopped here.
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean defaultReturn = super.onPrepareOptionsMenu(menu);
        return defaultReturn;
    }

    @Override 
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SYSTEM_SOUND_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The stored track index is used because the permission callback carries no
                    // track.
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every request code, including codes handed to the base
        // class.
        permissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override 
    protected void onRestart()
    {
        super.onRestart();
        // For expandable playlists, the manager's saved status picks the next step: EXPANDED leads
        // to a new expansion and SAVED to a load with a 24-hour maximum age.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus ps = Radio68928_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (ps == PlaylistStatus.SAVED)
            {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override 
    protected void onResume()
    {
        super.onResume();
    }

    @Override 
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override 
    protected void onStart()
    {
        super.onStart();

        // Player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with BIND_AUTO_CREATE creates the service if needed; the flags keep a
        // pending or live binding from being made twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final String action = "com.mivorio.dev396765.app378077.audio.action.START";
            final Class<?> targetClass = AudioService.class;
            Intent startIntent = new Intent(action, null, this, targetClass);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // A failed bind leaves cacheConnected false, so the next onStart tries again.
            cacheConnected = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered once per start and set to null again in onStop, so the null
        // checks pair registration with unregistration.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68928.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the screen for a service that was already bound before this start.
        updatePlaybackUi();
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless the service holds this playlist; with a track loaded it restores the
        // title when the cached view was dropped, shows the time, restarts the ticker while
        // playing and sets the buttons.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (timeView != null)
                    {
                        // Callbacks are removed before reposting so repeated calls never run two
                        // tickers at once.
                        timeView.removeCallbacks(progressTicker);
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override 
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio68928_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled on every item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Any binding made here is released, even one still pending; the flags are reset so
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheConnected)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so the next start looks them up again, and the ticker is
        // removed from the time view.
        titleView = null;
        seekBar = null;
        if (timeView != null)
        {
            timeView.removeCallbacks(progressTicker);
        }
        stopRefreshProgress();
    }

    @Override 
    protected void onToolbarSwatchReady(int swatch, int toolbarTextColor)
    {
        // -1 means no swatch colour; the controls background then stays unchanged and only the
        // tint is applied.
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTint(toolbarTextColor);
    }

    private void applyToolbarTint(int primaryTint)
    {
        // -1 takes the primary colour from the toolbar theme attribute; when the attribute does
        // not resolve, the previous primaryTint is kept.
        if (primaryTint == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                this.primaryTint = primaryTint;
            }
        }
        else
        {
            this.primaryTint = primaryTint;
        }
        accentTint = this.primaryTint;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            accentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), this.primaryTint);
        }
        // These locals shadow the fields of the same names, so tinting leaves the lazily cached
        // view references as they are.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.primaryTint);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(this.primaryTint);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override 
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    private String getRingtoneTypeName(int type)
    {
        int typeNameId;
        // Maps RingtoneManager types to display strings; any other type throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * These values serve both as the sound type passed through the permission chain and as the
     * runtime permission request codes.
     */
    private static final int SYSTEM_SOUND_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    
    /**
     * Context menu group ids; onContextItemSelected switches on them and hands any other group to
     * the base class.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_MEDIA = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_DOWNLOADED_COPY = 19;

    /**
     * Runs off the UI thread to bring the cache service's per-item records in line with the files
     * on storage and the audio service's current state; it returns whether anything changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Boolean>
    {
        Radio68928 host;

        @Override 
        protected void onCancelled()
        {
        }

        @Override 
        protected Boolean doInBackground(Object[] argv)
        {
            boolean changed = false;
            Playlist list = host.playlist;
            AudioService currentService = host.audioService;
            if (list != null && host.audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                // Read-only media still counts as readable, because only file existence is
                // checked.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null)
                {
                    boolean samePlaylist = list.isSamePlaylist(currentService.getPlaylist());
                    // The current item is taken from the service only when it holds this playlist;
                    // otherwise AudioItem.empty() is what isSameAs compares against.
                    AudioItem currentItem = 
                        samePlaylist ?
                            currentService.getCurrentItem() :
                            AudioItem.empty();
                    int maxTrackIndex = list.size();
                    // isCancelled is checked on every item so cancelling from onStop ends the loop
                    // early.
                    for (int i = 0; i < maxTrackIndex; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = list.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String filePath = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (host.audioCacheService.hasItem(filePath))
                        {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(filePath);
                            if (cacheItem.cached)
                            {
                                String path = cacheItem.fileName;
                                // A file counts as present only while storage is readable, so
                                // cached items are marked uncached while it is not.
                                boolean exists = 
                                    storageReadable &&
                                    host.audioCacheService != null &&
                                    path != null &&
                                    path.length() > 0 &&
                                    new File(host.audioCacheService.getCachedPath(path)).exists();
                                // Example: an item marked cached whose file is missing, or whose
                                // storage is unmounted, is marked uncached and the change is
                                // recorded.
                                if (!exists)
                                {
                                    host.audioCacheService.setItemCached(filePath, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                String path = cacheItem.fileName;
                                boolean exists = 
                                    storageReadable &&
                                    host.audioCacheService != null &&
                                    path != null &&
                                    path.length() > 0 &&
                                    new File(host.audioCacheService.getCachedPath(path)).exists();
                                // A DOWNLOADED record with its file present becomes cached;
                                // without the file its state returns to NONE. Either way the rows
                                // are redrawn.
                                if (exists)
                                {
                                    host.audioCacheService.setItemCached(filePath, true);
                                }
                                else
                                {
                                    host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are re-queued only while downloads are allowed, and
                            // only for cacheable non-stream items.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Only downloadable non-stream items go back into the download
                                // queue.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    host.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // A record still marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (samePlaylist && isCurrent)
                        {
                            if (currentService.isPlaying())
                            {
                                if (currentService.isStreaming())
                                {
                                    host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (currentService.isPaused())
                            {
                                host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; no queueing or playback
                    // states are touched.
                    int maxTrackIndex = list.size();
                    for (int i = 0; i < maxTrackIndex; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String filePath = item.uri;
                            if (host.audioCacheService.hasItem(filePath))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.cached)
                                {
                                    String path = cacheItem.fileName;
                                    boolean exists = 
                                        storageReadable &&
                                        host.audioCacheService != null &&
                                        path != null &&
                                        path.length() > 0 &&
                                        new File(host.audioCacheService.getCachedPath(path)).exists();
                                    if (!exists)
                                    {
                                        host.audioCacheService.setItemCached(filePath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    String path = cacheItem.fileName;
                                    boolean exists = 
                                        storageReadable &&
                                        host.audioCacheService != null &&
                                        path != null &&
                                        path.length() > 0 &&
                                        new File(host.audioCacheService.getCachedPath(path)).exists();
                                    if (exists)
                                    {
                                        host.audioCacheService.setItemCached(filePath, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (list != null)
            {
                AudioCacheService cs = host.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override 
        protected void onPostExecute(Boolean more)
        {
            // Rows are redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && more && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    /**
     * Running cache sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate; every receiver is registered and unregistered through this local
     * manager.
     */
    private LocalBroadcastManager broadcastManager;
}
