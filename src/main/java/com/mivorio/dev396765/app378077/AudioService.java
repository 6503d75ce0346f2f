package com.mivorio.dev396765.app378077;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist in the background. The station screens bind to it, hand it their
 * playlist (setPlaylist) and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it answers with
 * local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR). While a track is loaded it runs in the foreground with a notification that opens the
 * playlist's screen. At the end of a track it moves on as the playlist's shuffle and repeat modes
 * say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocusState { Focused, Unfocused }

    private static final String ACTION = "com.mivorio.dev396765.app378077.audio.action.";
    private static final String EXTRA = "com.mivorio.dev396765.app378077.extra.";
    private static final String BROADCAST = "com.mivorio.dev396765.app378077.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    /** Below this position, rewind goes to the previous track instead of the track's start. */
    private static final int REWIND_TO_PREVIOUS_MS = 3000;

    /** The running instance, for the playlist managers' static hooks. */
    private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** Echoed as the PLAYER_TYPE extra of STATE_CHANGED. */
    public int playerType;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected AudioFocusState audioFocusState = AudioFocusState.Unfocused;
    /** Controls of the prepared player; null until the current track is prepared. */
    protected MediaControls mediaControls;
    protected AudioFocusHelper focusListener;

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoPlay;
    private String nowPlayingText = "";
    private String notificationText = "";
    /** A PLAY for a playlist that is being loaded: played once onPlaylistLoaded delivers it. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager on its worker thread when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist p) {
        post(p);
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a playlist (with the
     * expanded playlist).
     */
    public static void onPlaylistExpanded(Playlist p) {
        post(p);
    }

    private static void post(final Playlist p) {
        final AudioService service = running.get();
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistAvailable(p);
                }
            });
        }
    }

    /**
     * Plays a playlist that a pending PLAY waits for, or, with auto-play, the current track of a
     * new copy of the stopped playlist.
     */
    private void playlistAvailable(Playlist p) {
        if (p.id != null && p.id.equals(pendingPlaylistId) && p.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            playlist = p;
            playlist.setCurrentIndex(pendingTrackIndex);
            playCurrent();
        } else if (autoPlay && playbackState == PlaybackState.Stopped && p.isSamePlaylist(playlist)
                && p.isValidIndex(p.getCurrentIndex())) {
            playlist = p;
            playCurrent();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        if (running.get() == this) {
            running = new WeakReference<AudioService>(null);
        }
        handler.removeCallbacksAndMessages(null);
        releaseMediaPlayer();
        releaseAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                playPrevious();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /**
     * Makes p the current playlist (the same instance the caller holds). Does not play.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    /**
     * True when the current track plays from the network, not from the app's assets.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The playback position in milliseconds, -1 while no track is prepared.
     */
    public int getPosition() {
        return mediaControls != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Plays track TRACK_INDEX of the current playlist, or goes on with it when it is the paused
     * track. A PLAY for another playlist (PLAYLIST_ID) has that playlist loaded through
     * PLAYLIST_LOAD_INTENT and is played when onPlaylistLoaded delivers it. TRACK_INDEX -1 (the
     * screens' play button while their playlist has no current track) starts at the first track.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    sendError(e.toString());
                }
            }
            return;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (playbackState != PlaybackState.Stopped && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (playbackState != PlaybackState.Preparing) {
                resume();
            }
        } else {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /**
     * Prepares the playlist's current track; it starts once prepared (see onPrepared).
     */
    private void playCurrent() {
        releaseMediaPlayer();
        currentItem = playlist.getCurrentItem();
        nowPlayingText = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaControls = new MediaControls(mp);
                // A track paused while preparing stays paused.
                if (playbackState == PlaybackState.Preparing) {
                    mp.start();
                    AudioService.this.onPrepared(mp);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            if (currentItem.isAsset()) {
                String path = playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
                onSourceChanged(path, fd.getStartOffset());
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
                streaming = true;
                onSourceUrlChanged(currentItem.uri);
            }
        } catch (IOException e) {
            String text = nowPlayingText;
            releasePlayer();
            sendError(getString(R.string.audio_error_playing, text));
            return;
        }
        requestAudioFocus();
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
        setNotificationText(nowPlayingText);
        updateForegroundNotification();
        mediaPlayer.prepareAsync();
    }

    /**
     * Called once the current track is prepared and started.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        showPlaying();
    }

    private void showPlaying() {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(nowPlayingText + " (" + getString(R.string.audio_notification_playing) + ")");
        updateForegroundNotification();
        onPlayStarted();
    }

    private void resume() {
        if (mediaControls == null) {
            // Still preparing: it starts once prepared.
            setPlaybackState(PlaybackState.Preparing);
            return;
        }
        requestAudioFocus();
        mediaPlayer.start();
        showPlaying();
    }

    /**
     * Pauses and keeps the position. Without a track, a pause is answered with the Stopped
     * state unless ignoreIfStopped.
     */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Stopped) {
            if (!ignoreIfStopped) {
                setPlaybackState(PlaybackState.Stopped);
            }
            return;
        }
        if (playbackState == PlaybackState.Playing) {
            mediaPlayer.pause();
        }
        setPlaybackState(PlaybackState.Paused);
        setNotificationText(nowPlayingText + " (" + getString(R.string.audio_notification_paused) + ")");
        updateForegroundNotification();
        onPlayPaused();
    }

    void stop() {
        releasePlayer();
        onPlayStopped();
        stopSelf();
    }

    /**
     * Stops and releases the player but keeps the playlist and its index, so the next PLAY
     * starts the track from the beginning.
     */
    public void releasePlayer() {
        releaseMediaPlayer();
        releaseAudioFocus();
        currentItem = null;
        nowPlayingText = "";
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaControls = null;
    }

    /**
     * Plays the next track.
     */
    void skip() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                playCurrent();
            }
        }
    }

    private void playPrevious() {
        if (playlist != null) {
            playlist.previous();
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                playCurrent();
            }
        }
    }

    /**
     * Goes back to the start of the track, or near its start to the previous track.
     */
    void rewind() {
        if (mediaControls != null && mediaControls.hasCapability(MediaControls.Capability.SEEK_TO)
                && getPosition() > REWIND_TO_PREVIOUS_MS) {
            mediaControls.seekTo(0);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
        } else {
            playPrevious();
        }
    }

    /**
     * Plays the track of the current playlist whose uri is the intent's data.
     */
    void playUrl(Intent intent) {
        if (playlist != null) {
            int index = playlist.indexOfUri(intent.getDataString());
            if (index != -1) {
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlayCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String text = nowPlayingText;
        releasePlayer();
        sendError(getString(R.string.audio_error_playing, text));
        return true;
    }

    /** Hook: the current track has started or resumed. */
    protected void onPlayStarted() {}

    /** Hook: the current track was paused. */
    protected void onPlayPaused() {}

    /** Hook: playback was stopped. */
    protected void onPlayStopped() {}

    /**
     * Called when the current track has ended: moves on as the playlist's repeat and shuffle
     * modes say, and stops at the end of the list.
     */
    protected void onPlayCompleted() {
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playCurrent();
        } else {
            stop();
        }
    }

    /** Hook: the player was given an asset file (path below the assets, offset in the APK). */
    protected void onSourceChanged(String source, long offset) {}

    /** Hook: the player was given a URL. */
    protected void onSourceUrlChanged(String source) {}

    /**
     * Sets the state and broadcasts it.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification text in the foreground notification. Tapping it opens the
     * playlist's screen; its buttons pause or play, stop, and skip to the next track.
     */
    void updateForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(notificationText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.id);
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        if (playbackState == PlaybackState.Playing) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_action_pause),
                    PendingIntent.getService(this, 0, new Intent(getPauseAction(), null, this, getClass()), 0));
        } else {
            Intent playIntent = new Intent(getPlayAction(), null, this, getClass());
            playIntent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_action_play),
                    PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_action_stop),
                PendingIntent.getService(this, 0, new Intent(getStopAction(), null, this, getClass()), 0));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_action_next),
                PendingIntent.getService(this, 0, new Intent(getNextAction(), null, this, getClass()), 0));
        startForeground(R.id.audio_player_notification, builder.build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getMediaKind())
                .setContentType(getSourceKind())
                .build();
    }

    /** The AudioAttributes usage. */
    int getMediaKind() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** The AudioAttributes content type. */
    int getSourceKind() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    /**
     * An audio focus request (API 26) for subclasses that request focus with one.
     */
    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    void requestAudioFocus() {
        if (audioFocusState != AudioFocusState.Focused && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocusState = AudioFocusState.Focused;
        }
    }

    void releaseAudioFocus() {
        if (audioFocusState == AudioFocusState.Focused && focusListener.abandonFocus()) {
            audioFocusState = AudioFocusState.Unfocused;
        }
    }

    /**
     * Requests and abandons audio focus; pauses playback when another app takes the focus.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                audioFocusState = AudioFocusState.Unfocused;
                pause(true);
            }
        }
    }

    /**
     * The controls of a prepared player.
     */
    static class MediaControls {
        enum Capability { SEEK_TO }

        private final MediaPlayer player;

        MediaControls(MediaPlayer player) {
            this.player = player;
        }

        /**
         * SEEK_TO: the track has a known length (not a live stream).
         */
        boolean hasCapability(Capability capability) {
            return capability == Capability.SEEK_TO && player.getDuration() > 0;
        }

        void seekTo(int ms) {
            player.seekTo(ms);
        }
    }
}
