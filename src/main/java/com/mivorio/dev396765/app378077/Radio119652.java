/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of tracks. onStart binds both services
 * and registers local receivers for player, ringtone and playlist-manager broadcasts, and onStop
 * undoes all of it, so most handlers check for a null service or playlist first. The playlist is
 * either built at once from resource arrays or, when it needs expanding, loaded or expanded by
 * Radio119652_PlaylistManager, whose broadcasts hand the result back through its static
 * getCurrentPlaylist. A per-track context menu leads to managed dialogs 2 and 3 for track info, to
 * a permission chain that ends in setAsSound, to sharing, and to cache actions chosen by menu
 * group id.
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
 * Passes itself to AudioListAdapter as click, track-click and track-menu listener, so row taps
 * reach onTrackClick and row menus reach onCreateTrackMenu and onContextItemSelected.
 */
public class Radio119652 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean sEnabled = true;
    private PlayerType playbackMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Stays -1 until onCreate resolves it once through AppInfo; the share actions use it to build
     * the fallback text naming the app.
     */
    int appNameResId = -1;
    /**
     * Holds the sound type 1, 2 or 3 and the track index while the write-settings screen or a
     * permission dialog is open, so the answer can resume the right action. Both return to -1 when
     * the action runs or the user declines or cancels, and onActivityResult resumes only when
     * neither is -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * One Toast is created lazily by showToast and reused, so a new message replaces the text of
     * the current one.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starts as translucent white and is replaced in applyToolbarColors by the theme's primary
     * color or the swatch text color.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlTintColor = 0xDFFFFFFF;
    /**
     * audioServiceBound turns true only inside onServiceConnected, while bindRequested turns true
     * as soon as bindService is called; onStop unbinds when either is set, so a binding that never
     * connected is still released.
     */
    private boolean audioServiceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean textVisible = false;
    /**
     * Built while the activity is constructed, so it posts to the main thread's looper; the
     * track-info callbacks use it to run dialog and field updates there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 leaves toolbarColor and the controls background unchanged; the text
        // color is still applied, and -1 there makes applyToolbarColors fall back to the toolbar
        // theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onUserLeaveHint() {
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio119652_activity_title);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * First step when the app may not yet write system settings. The positive button opens the
     * system screen for this package with request code 50; onActivityResult then checks
     * canWriteSettings again and continues with requestStorageAndSetSound. Any other button or a
     * cancel drops the pending request.
     */
    void requestWriteSettingsAndSetSound(int type, final int trackId) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog wires the same listener to both buttons, so which is the only
                // way to tell them apart.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // write-settings toggle.
                        Uri uri = Uri.parse("package:com.mivorio.dev396765.app378077");
                        intent.setData(uri);
                        // Request code 50 is the only code onActivityResult handles itself.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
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
     * Entry point once write-settings access is settled. The type is 1 (ringtone), 2
     * (notification) or 3 (alarm). It doubles as the permission request code, so
     * onRequestPermissionsResult can route the answer back. It maps to the RingtoneManager types
     * when calling setAsSound.
     */
    void requestStorageAndSetSound(final int type, final int trackId) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackId;
        // On devices below API 23 a permission listed in the manifest is already granted, so this
        // branch is skipped there and the sound is set at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing never to be
            // asked, so an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Radio119652.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears straight away; the answer arrives
                // in onRequestPermissionsResult with type as its request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission is already held, so the action runs at once. Context-menu type 3 becomes
            // RingtoneManager.TYPE_ALARM, the value getSoundTypeName accepts for an alarm.
            switch (type) {
                case 1:
                    setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because the action has already run and nothing waits for a later
            // callback.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * Null or empty text shows nothing. The Toast is first made with empty text and then given the
     * real text on each call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * A textColor of -1 takes the primary color of the toolbar theme when that attribute resolves
     * to a nonzero theme id; otherwise controlColor keeps its previous value. The same color tints
     * the play, pause and stop icons and the title and time text. controlTintColor is derived from
     * the theme's accent color with controlColor passed as the second argument.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        else {
            controlColor = textColor;
        }
        controlTintColor = controlColor;
        final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), controlColor);
        }
        final ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null) {
            // SRC_IN paints the filter color over the icon's opaque pixels, so the icon keeps its
            // shape and takes the single control color.
            playBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(controlColor);
        }
        final TextView positionLabel = (TextView)findViewById(R.id.time_current);
        if (positionLabel != null) {
            positionLabel.setTextColor(controlColor);
        }
        final ImageView stopBtn = (ImageView)findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; after returning from the settings screen the grant is
        // read again with canWriteSettings.
        switch (requestCode) {
            case 50:
                // Granted with a request still pending moves on to the storage-permission step;
                // anything else drops the request.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStorageAndSetSound(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        // Called for every request code, including 50, so the base class still sees all results.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A non-null item means a track-info fetch was in flight; onCreate restores it and treats
        // the info dialog as pending.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing, and only then
        // written; otherwise the key is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The key name differs from the field, but it stores refreshSpinnerPending, which onCreate
        // reads back into the same field.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    /**
     * Texts shown by dialog 2; onPrepareDialog hides each optional section whose string is null or
     * empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched. Set before showDialog(3) and cleared when a fetch
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; cancelled when the wait dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * URL of the last stream whose info request reported an error. isHtmlChanged compares against
     * it, so the same URL is not fetched again and an empty info dialog is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding through the playlist manager; this
     * chooses load versus direct build in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is created, and also when the refresh item was removed because
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a stopRefreshSpinner call made before the menu existed, so onCreateOptionsMenu can
     * replay it; startRefreshSpinner clears it.
     */
    private boolean refreshSpinnerPending;
    /**
     * Decides whether the refresh item stays in the options menu; set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is forced into the action bar with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner request recorded
        // before the menu existed is applied now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                stopRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Both buttons report to clickListener with BUTTON_POSITIVE or BUTTON_NEGATIVE, while back or
     * an outside touch calls cancelListener, so callers must reset pending state in both
     * listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, clickListener)
                .setNegativeButton(R.string.cancel_button, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate wait dialog shown
     * during a fetch. The Activity caches a created dialog and calls onPrepareDialog on each
     * showDialog; removeDialog discards it, so the next show builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read the scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag records the dialog as closed for
                                // onSaveInstanceState and stops onPrepareDialog from filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait dialog interrupts the fetch and drops the pending item;
                // removeDialog makes the next request build a fresh wait dialog.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = waitDialog;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }
    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch, so each
     * showDialog(3) launches a new task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Runs only while showingTrackInfo is set and the dialog view exists; otherwise
                // the dialog keeps whatever it showed before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title falls back to the track_has_no_title string
                        // instead of leaving the line blank.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section below works the same way: its heading, divider line
                    // and text are all shown when the value is non-empty and all set to GONE
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description text is laid
                                // out; the offset is the one restored after a rotation, or 0 for a
                                // fresh fetch.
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Without a pending item there is nothing to fetch, and the else branch removes the
            // wait dialog and logs an analytics event.
            case 3:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams are queried with StreamInfoTask; other tracks read their tags
                    // either from a bundled asset or from the remote URI.
                    if (trackItem.type.isLiveStream()) {
                        // A URL that already failed is not requested again; the dialog opens right
                        // away with the empty stream info.
                        if (isHtmlChanged(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.LoadListener streamListener = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 info) {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only the failing URL is recorded, which makes isHtmlChanged
                                    // false for that URL on later requests.
                                    lastBadHtml = url;
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        }
                        else {
                            // showTrackInfo compares against this exact instance by reference, so
                            // passing it selects the plain-title branch with empty stream details.
                            final TrackMetadata2 info = TrackMetadata2.getEmptyStreamInfo();
                            showTrackInfo(trackItem, info);
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        // Shared by the asset and remote tasks; it clears the in-flight state at
                        // once and posts the UI work to the main thread.
                        MetadataCallback metadataListener = new MetadataCallback() {
                            @Override
                            public void onMetadata(final TrackMetadata metadata) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty or missing tag title falls back to the
                                            // playlist title. The stream-details section is
                                            // cleared and the description comes from the playlist
                                            // item, not from the tags.
                                            trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : trackItem.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // The asset path prefixes the playlist folder when it is non-empty: folder
                        // "music" and uri "a.mp3" give "music/a.mp3", and an empty folder leaves
                        // "a.mp3".
                        if (trackItem.isAsset()) {
                            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataListener);
                            trackInfoTask = metadataLoadTask;
                            try {
                                String fileName = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed in the APK.
                                metadataLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // A failed open resets the in-flight state and removes the wait
                                // dialog, so the user is not left with a spinner.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset tracks pass their URI to RemoteInfoTask, which reports
                            // through the same metadata callback.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // Posted so the dialog is removed after onPrepareDialog returns rather than
                    // during it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            break;
        }
    }
    boolean showingTrackInfo;
    View trackInfoView;
    /**
     * Clears the in-flight state synchronously, then builds the dialog texts on the main thread.
     * Artist, album and year are always emptied for streams; only the title and the stream-details
     * section carry stream data.
     */
    private void showTrackInfo(AudioItem trackItem, TrackMetadata2 info) {
        final AudioItem trackItem2 = trackItem;
        final TrackMetadata2 info2 = info;
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Real stream info puts the current song under the station name, separated by
                    // two line separators: title "Station" and song "News" give "Station", a blank
                    // line, then "News". An empty song title keeps just the station title.
                    if (info2 != null && info2 != TrackMetadata2.getEmptyStreamInfo()) {
                        String NL = System.getProperty("line.separator");
                        trackInfoTitle = info2.getSongTitle().length() > 0 ? trackItem2.title + NL + NL + info2.getSongTitle() : trackItem2.title;
                        // A nonzero status is reported as online, zero as offline.
                        String status = getString(info2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Builds five lines for the stream-details section: status, current and
                        // unique listeners, peak listeners, max listeners and bitrate, each from
                        // its own string resource.
                        String info = new StringBuilder()
                                .append(status).append(NL)
                                .append(getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners)).append(NL)
                                .append(getString(R.string.metadata_peak_listeners, info2.peakListeners)).append(NL)
                                .append(getString(R.string.metadata_max_listeners, info2.maxListeners)).append(NL)
                                .append(getString(R.string.metadata_bitrate, info2.bitrate))
                                .toString();
                        trackInfoShoutcast = info;
                    }
                    else {
                        trackInfoTitle = trackItem2.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem2.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String path = trackItem2.uri;
                    // The analytics label depends on whether this URL is the one that last failed.
                    Analytics.trackEvent("Radio", "Show Track Info", isHtmlChanged(path) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    /**
     * True only for a non-null path that differs from lastBadHtml; with no failure recorded, every
     * non-null path passes.
     */
    private boolean isHtmlChanged(String path) {
        return path != null && !path.equals(lastBadHtml);
    }
    /**
     * Also records the text in statusText, which is saved across rotation and compared with the
     * no_track string by the broadcast handler.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Looks the view up lazily because onStop or a layout change can leave the cached field null.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Sets the playlist's index first so the adapter and service agree on the track, then starts
     * playback through the service with the index as an extra. Nothing happens when the adapter
     * has no item at that index or the service is not yet known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            // The service is given this activity's playlist object, so its index and modes follow
            // the activity's changes.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            // startService, not just the binding, keeps the service playing after this activity
            // unbinds in onStop.
            startService(intent);
            // Nulling the cached view makes refreshPlaybackUi write the now-playing title again.
            trackTitleView = null;
            // Without a live connection the service is bound again and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * Updates the seek bar and time text from the service and reposts itself every 1000 ms while
     * the service is playing; once playback stops the loop ends on its own. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop runs on the seek bar when it has been found and on the time view
                    // otherwise; refreshPlaybackUi removes and reposts it on the time view to keep
                    // a single loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick flips the time text between visible and invisible so the time flashes while
     * paused; callers stop it and force the text visible again on every other state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });
    // Reconciles the cache entries of the playlist with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned by cacheServiceConnection before execute; the background work reads this
         * activity's playlist and services through it.
         */
        Radio119652 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService currentService = activity.audioService;
            if (list != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Mounted or read-only storage lets cached files be checked; in any other state
                // every cached entry counts as missing and is marked uncached.
                final boolean allowCachedPlayback = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Read once per run, so a change in network state during the loop is not seen.
                final boolean allowDownload = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    // True only when the service is playing this same playlist; otherwise no item
                    // can be the current track and all playing states are reset.
                    boolean activePlaylist = list.isSamePlaylist(currentService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() is compared instead of
                    // the service's item.
                    AudioItem currentTrack = activePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    // isCancelled is checked for each item so onStop's cancel ends the work
                    // quickly.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String path = item.uri;
                        // Computed before any status change so both the stale-state check and the
                        // final override use the same answer.
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.hasItem(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                            // Example: an entry marked cached whose file name is empty, or whose
                            // file no longer exists, is set uncached and counted as a change.
                            if (cacheItem.cached) {
                                boolean exists;
                                if (allowCachedPlayback && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)  {
                                    String localPath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                    File localFile = new File(localPath);
                                    exists = localFile.exists();
                                }
                                else {
                                    exists = false;
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemCached(path, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is promoted to cached when its file exists,
                                // or reset to NONE when it does not; both outcomes count as a
                                // change.
                                boolean exists;
                                if (allowCachedPlayback && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)  {
                                    String localPath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                    File localFile = new File(localPath);
                                    exists = localFile.exists();
                                }
                                else {
                                    exists = false;
                                }
                                if (exists) {
                                    activity.audioCacheService.setItemCached(path, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED entries are handed back to the cache service only when
                            // downloads are allowed, and never for live streams or items that are
                            // not downloadable.
                            if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A track that shows PLAYING or STREAMING but is not the service's
                                // current track of this playlist is marked STOPPED.
                                if (!activePlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track takes its state straight from the service; a service
                        // that is neither playing nor paused leaves the entry as it is.
                        if (activePlaylist && isCurrentTrack) {
                            CacheItem.CacheState itemStatus;
                            if (currentService.isPlaying()) {
                                itemStatus = currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else {
                                if (!currentService.isPaused()) {
                                    continue;
                                }
                                itemStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(path, itemStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; play states are left
                    // untouched.
                    changed = false;
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String path = item.uri;
                        if (activity.audioCacheService.hasItem(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                boolean exists;
                                if (allowCachedPlayback && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)  {
                                    String localPath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                    File localFile = new File(localPath);
                                    exists = localFile.exists();
                                }
                                else {
                                    exists = false;
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemCached(path, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists;
                                if (allowCachedPlayback && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)  {
                                    String localPath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                    File localFile = new File(localPath);
                                    exists = localFile.exists();
                                }
                                else {
                                    exists = false;
                                }
                                if (exists) {
                                    activity.audioCacheService.setItemCached(path, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread; the adapter is redrawn only when an entry changed and the
            // task was not cancelled by onStop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private CacheSyncTask cacheSyncTask;
    /**
     * On connection the activity takes the service reference, refreshes the controls and resumes
     * the blink if this playlist is paused. It then reconciles playlists and runs a pending
     * autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef, so it is the same object
            // the service uses internally.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so its current index and state match what is playing, and
                    // the adapter is switched to it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An AutoPlayTrack index from the launching intent is played once and reset to -1;
                // refreshPlaylistView consumes it instead if it runs first with the service
                // present.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else  if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // handlers still reach the old object.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is set and a load requested before the sync task starts, so the task
            // sees the loaded entries when requestLoad finishes in time.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio119652_cache.dat");
            // A new sync task is started on every connection, giving each bind one pass over the
            // playlist.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio119652.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingLoadTask is also dropped here along with the bound flag.
            cacheBound = false;
            pendingLoadTask = null;
        }
    };
    private TrackInfoTask pendingLoadTask;
    /**
     * Runs on each start. Binding the audio service with BIND_AUTO_CREATE creates it if needed
     * without starting playback; playTrack and onClick use startService for that.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playbackMode is refreshed from PodcastPreferences on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Skipped while a bind is already pending or connected, so repeated starts never bind
        // twice.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Unlike the audio service, the flag is set when the bind is requested rather than on
            // connection, so onStop unbinds even if the connection never came.
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so every start registers exactly once.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a restart audioService still holds the previous reference, so the controls are
        // refreshed before the new connection arrives; on a first start it is null and this does
        // nothing.
        refreshPlaybackUi();
    }
    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist by isSamePlaylist. Broadcasts and UI updates are gated on it so another
     * playlist's playback does not move these controls.
     */
    private boolean isCurrentPlaylistActive() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (playlist.isSamePlaylist(currentPlaylist)) {
            return true;
        }
        return false;
    }
    private AudioServiceReceiver audioReceiver;
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service plays a different playlist.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Playing shows the pause button and stops the blink; Stopped resets the seek
                    // bar and time and blanks a stale title; Paused starts the blink; Preparing
                    // shows the service's now-playing text and resets the time.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track string, so
                        // that message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Redrawn after any state change so row indicators match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0, which formats as the zero time.
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String caption = TimeFormatter.format(pos);
                    setCurrentTimeText(caption);
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    String caption = TimeFormatter.format(pos);
                    setCurrentTimeText(caption);
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, a new non-empty text blanks the title unless it currently
                    // shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a missing message changes nothing.
                final String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * From API 23 writing system settings needs an explicit user grant, read with
     * Settings.System.canWrite; earlier versions allow it through the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available and false only for phone type NONE, so
     * the ringtone option is hidden and refused only on devices known to lack a phone radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Undoes everything onStart set up, in order: saves an expandable playlist, cancels the sync
     * task, unbinds both services, unregisters the receivers and stops the time updates.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio119652_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindService was called whenever bindRequested is true, so unbinding is valid even if the
        // connection never arrived.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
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
        // The progress loop and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Cached views are dropped so they are looked up again after the restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any pending request before the activity
        // goes out of view.
        startRefreshSpinner();
    }
    /**
     * Cancels the in-flight fetch and drops the service reference that onServiceDisconnected
     * keeps.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * -1 means no autoplay request; otherwise the track index from the launching intent.
     */
    private int autoPlayTrack = -1;
    protected Playlist playlist;
    /**
     * Sets up the controls and list, restores saved dialog and refresh state, reads the autoplay
     * request and then provides a playlist. The expandable playlist arrives later by broadcast;
     * the fixed one is built and shown here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio119652_activity_title);
        // The controls layout is inflated into the stub; with the inflated id set to NO_ID the
        // inflated root keeps the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The control buttons route to onClick, which handles every control id in one switch.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Fixed size lets RecyclerView skip relayout of the list itself when items change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // The info dialog counts as pending when it was showing or a fetch was in flight at save
        // time.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no track is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so only the AutoPlayTrack index can trigger autoplay from a fresh launch.
        autoPlayPending = false;
        // When the manager is already loading or expanding, as after a rotation mid-load, no
        // second request is sent and its broadcast delivers the playlist.
        if (!Radio119652_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio119652_track_types, R.array.Radio119652_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The usual max age is 86400000 ms, that is 24 × 60 × 60 × 1000, one day; while
                // the info dialog is showing or pending, 0 is passed instead.
                long maxAgeMillisecs = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // A fixed playlist is built directly from the resource arrays with the stored
                // shuffle mode, repeat off and the class name as id, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio119652/radio_playlist_378077_396765_119652";
                builder = builder.fromResources(this, R.array.Radio119652_track_files, R.array.Radio119652_track_titles, R.array.Radio119652_track_descriptions, R.array.Radio119652_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // With saved state the flags were already restored, so they are recomputed only on a
            // fresh start; an ongoing expansion shows the refresh action view, or records that it
            // should.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio119652_track_types, R.array.Radio119652_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio119652_PlaylistManager.isExpanding(this)) {
                stopRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Checks storage, playlist, a valid index, stream type and telephony in that order, showing a
     * toast for the first that fails; otherwise it hands the item, folder and type to
     * SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int trackId, int ringtoneType) {
        // Only MEDIA_MOUNTED is accepted here, so read-only storage is refused too.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves the item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackId)) {
                    audioItem = playlist.getItem(trackId);
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds; the toast names the requested sound type.
                    if (audioItem.type.isLiveStream()) {
                        String soundName = getSoundTypeName(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, soundName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones are refused on a device without telephony; notification
                        // and alarm sounds continue.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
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
            String soundName = getSoundTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, soundName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play hands the playlist to the service and starts its play action at the current index;
     * pause and stop send service actions. Previous and next go through the service only when it
     * is on this playlist, and otherwise just move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is set before the play intent so the TRACK_INDEX extra refers
                    // to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio119652");
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop do nothing until the service is known.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else {
                if (id == R.id.prev) {
                    // A service on this playlist moves itself and broadcasts the change; otherwise
                    // only the list selection moves and nothing plays.
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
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
                }
                else if (id == R.id.next) {
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                }
                else if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode or
                    // missing playlist counts as OFF.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Lower-cases the literal, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and current track current for
        // refreshPlaylistView and for later launches.
        savePlaybackState();
        retainedInstance = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handled items set consumed; anything left unconsumed goes to the base class. The shuffle
     * items change the mode but still reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Saves the scroll position first because reloadPlaylist replaces the playlist and
            // refreshPlaylistView scrolls back to the saved index.
            case R.id.refresh:
                savePlaybackState();
                reloadPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio119652");
                Analytics.trackEvent("Radio", "Refresh", null);
                consumed = true;
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // Builds a text share. With a track in the service the caption is the listening_to
            // text for its now-playing name, plus " " and the URI for remote items; otherwise the
            // playlist's current item is described with describeTrack. An empty caption falls back
            // to listening_to with the app name.
            case R.id.share:
                String caption = "";
                // The service's track wins even when it belongs to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        caption = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // The URI is added only for remote items; with an empty caption the URI
                        // alone becomes the caption.
                        if (audioItem.isRemote()) {
                            if (caption.length() > 0) {
                                caption += " ";
                            }
                            caption += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    caption = describeTrack(audioItem);
                }
                // Example: with no track and no current item the text is listening_to filled with
                // the app name.
                String subject = caption.length() > 0 ? caption : getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                consumed = true;
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * A named preferences file separate from the per-activity file used by savePlaybackState; it
     * holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getSettingsPrefs() {
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
    /**
     * Updates the activity's playlist and the service's playlist, which may be separate objects,
     * then stores the mode name. Callers passing null, as the menu items do, change the mode
     * without a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value right away.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Same pattern as setPlaylistMode, except the service gets the mode through setRepeatMode
     * rather than by setting its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Example: title "Song", album "A", artist "B" and no description give "Song (A, B)", followed
     * by " " and the URI if it is shareable. A missing title uses the URI alone. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String caption = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() == 0) {
                trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    caption = audioItem.uri;
                }
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The third part in parentheses comes from the item's year, though the variables
                // call it description.
                String description = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDescription = description != null && description.length() > 0;
                if (haveAlbum || haveArtist || haveDescription) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (haveDescription) {
                            trackTitle += ", " + description;
                        }
                    }
                    else if (haveArtist) {
                        trackTitle += artist;
                        if (haveDescription) {
                            trackTitle += ", " + description;
                        }
                    }
                    else if (haveDescription) {
                        trackTitle += description;
                    }
                    trackTitle += ")";
                }
                // Remote items get their URI appended after a space so the shared text links to
                // the stream.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
                caption = trackTitle;
            }
        }
        return caption.length() > 0 ? getString(R.string.listening_to, caption) : "";
    }
    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences. With no fully visible row, such as a single row
     * taller than the list, index 0 is stored.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int pos = completelyVisibleIndex != -1 ? completelyVisibleIndex : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * The playlist travels through the manager's static setCurrentPlaylist, not the intent; the
     * intent only names the file. The outcome comes back as PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.action.SAVE", null, this, Radio119652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio119652_playlist.json");
        Radio119652_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Success arrives as PLAYLIST_LOADED and is read through getCurrentPlaylist;
     * PLAYLIST_NOT_LOADED makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.action.LOAD", null, this, Radio119652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio119652_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    /**
     * Seeds the manager with an empty playlist carrying the path, id and modes, and passes the
     * resource array ids to fill it; the manager saves the result after expanding.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio119652_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio119652/radio_playlist_378077_396765_119652";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager reads this seed playlist before expanding, so it must be set before
        // startService.
        Radio119652_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio119652_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio119652_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio119652_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio119652_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio119652_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Expands the refresh action view while the expansion runs, or records the request if the
        // menu is not built yet; PLAYLIST_EXPANDED or ERROR_EXPANDING collapses it again.
        stopRefreshSpinner();
    }
    // Carries the service's current track over to a newly loaded playlist.
    private void syncWithService(Playlist newPlaylist) {
        // Even when the service has no playlist, the new one is still handed over at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playing a different playlist keeps it untouched through the early
                // return; the index is only carried over when the service's playlist does not
                // match but is the same playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at its current
                    // item. Otherwise the item is searched in the new list, first with indexOf and
                    // then by URI: a current item now at position 2 gives index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list shows the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both actions
     * are accepted and ignored here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Applies playlists delivered by Radio119652_PlaylistManager. Loaded and expanded playlists
     * replace the activity's playlist, get the repeat and stored shuffle modes, are synced to the
     * service and shown; an unloaded playlist triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed against the old playlist before it is replaced; true also when the service
            // has no playlist yet.
            boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // After a load the playlist is saved again and the controls are refreshed, including
            // the blink when this playlist is paused.
            if ("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                        Playlist loadedPlaylist = Radio119652_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncWithService(playlist);
                            refreshPlaylistView();
                            savePlaylist();
                            if (playlistPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                            refreshPlaybackUi();
                            if (audioService != null && isCurrentPlaylistActive()) {
                                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                                if (playbackState == AudioService.PlaybackState.Paused) {
                                    if (blinkTimer != null) {
                                        blinkTimer.start();
                                    }
                                }
                            }
                        }
            }
            else if ("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable on disk, so the playlist is rebuilt from resources, which also
                // saves it afterwards.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist loadedPlaylist = Radio119652_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Collapses the refresh action view once expansion is done; it runs even when the
                // manager returned no playlist.
                Radio119652.this.startRefreshSpinner();
            }
            else if ("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.Radio119652.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name the enum does not know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error collapses the refresh action view; load and save
                        // errors change nothing.
                        case ERROR_EXPANDING:
                            Radio119652.this.startRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, scrolls to the
     * saved list position, then handles a pending autoplay request if the service is known.
     */
    protected void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The activity serves as the adapter's three listeners, and the row layout is fixed for
        // this list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio119652));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from savePlaybackState, so the list reopens where it was left.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped or paused on another playlist;
                // a playing service is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played: an index of 3 while the
                // service is playing still resets to -1.
                autoPlayTrack = -1;
            }
            else  if (autoPlayPending) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    /**
     * Always OFF; the stored REPEAT_MODE value is not read here, so loaded playlists start with
     * repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    /**
     * The stored shuffle mode wins; without one, the playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws if the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Each entry uses the action as group id and the track position as item id;
     * onContextItemSelected reads both back to know what to do and for which row.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the item exists; otherwise the menu gets a
                // generic header.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, notification, alarm and share entries each appear only when their enabled
            // field is set, and the ringtone entry also needs telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Accepts only the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
     * other value, including the context-menu type 3, throws, so callers must pass the mapped value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    /**
     * Request codes 1, 2 and 3 are the context-menu types passed to requestPermissions. Code 3 is
     * turned into RingtoneManager.TYPE_ALARM. The pending fields are cleared afterwards whatever the
     * outcome, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted, which is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
    /**
     * The item id carries the track index and the group id the action. Item id -1 goes straight to
     * the base class, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Track info stores the item and shows the wait dialog; its onPrepareDialog starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings access the settings screen comes first; its
                        // result returns through onActivityResult into the same storage step.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSetSound(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSetSound(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSetSound(3, trackIndex);
                        }
                    }
                    break;
                // Shares the describeTrack text for the selected row, or the app-name text when
                // the description is empty.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            Intent intent = null;
                            if (audioItem != null) {
                                String caption = describeTrack(audioItem);
                                String subject = caption.length() > 0 ? caption : getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio119652");
                    break;
                // Queues a download without playback, through the bound cache service when
                // available and otherwise through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Downloads the track and plays it when done. The play request is wrapped in a
                // PendingIntent that the cache service fires later; only downloadable, non-live
                // items qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps them separate, since
                            // intents that differ only in extras would otherwise share one
                            // PendingIntent.
                            int reqId = IdGenerator.next();
                            Playlist audioList = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                            if (audioList != null) {
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", audioList.id);
                            }
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio119652_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                            }
                            // A second PendingIntent lets the audio service reload the saved
                            // playlist file when it needs the playlist.
                            Intent loadIntent = Radio119652_PlaylistManager.createLoadIntent(this, "Radio119652_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, reqId, intent, 0);
                            // A null PendingIntent shows the unable-to-start toast instead of
                            // downloading.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio119652");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deleting works with or without a binding, falling back to a DELETE intent.
                case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                    break;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the saved progress of a track to 0. For the current track of the active
                // playlist the player is released first; other tracks need the bound cache
                // service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // True only when the service plays this playlist and the row is its
                        // current index.
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (sameList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
            return consumed;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }
    /**
     * A negative index is ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio119652");
        }
        else {
            return;
        }
    }
    /**
     * Expands the refresh item's action view while playlist work runs. Before the menu exists the
     * request is kept in refreshSpinnerPending and replayed by onCreateOptionsMenu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        }
        else {
            refreshSpinnerPending = true;
        }
    }
    /**
     * Collapses the refresh item's action view; the pending flag is cleared either way, so a
     * collapse before the menu exists cancels an earlier pending expand.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }
    /**
     * Does nothing unless the service plays this playlist. It sets the title, time text,
     * one-second progress loop and play/pause buttons from the service.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view was reset, as after playTrack or
                // onStop; at other times broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single progress loop even when this runs
                        // repeatedly.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }
    /**
     * Exactly one of play and pause is visible: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int visibility;
        // Playback of another playlist counts as not playing, so the play button stays visible.
        playing = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            visibility = playing ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            visibility = playing ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }
    /**
     * Runs only for expandable playlists and picks up what the manager finished while the activity
     * was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio119652_PlaylistManager.getStatus(this);
            // EXPANDED runs the expansion again; SAVED loads the file with a one-day max age; any
            // other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86400000 ms, the same one-day limit onCreate uses.
                final long thresholdMillisecs = 1000L * 60 * 60 * 24;
                loadPlaylist(thresholdMillisecs);
            }
        }
    }

}
