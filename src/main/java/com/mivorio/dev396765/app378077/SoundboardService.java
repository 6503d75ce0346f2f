/*
 * Soundboard player built on AudioService. Action intents are routed to the inherited playback
 * operations, and audio focus is requested and released through the API level's focus call. A
 * pause is triggered when audio output becomes noisy. The base-class playback hooks are overridden
 * as final no-ops. Focus is tracked in the inherited audioFocusState, which changes only when the
 * listener's focus call succeeds. play rewinds a clip that is still playing before starting the
 * next.
 */
package com.mivorio.dev396765.app378077;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	/**
	 * Fires on ACTION_AUDIO_BECOMING_NOISY. It builds a PAUSE intent carrying the
	 * ignore-if-stopped extra and passes it straight to this instance's onStartCommand, so the
	 * pause goes through the same dispatch as external commands.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent("com.mivorio.dev396765.app378077.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev396765.app378077.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	/**
	 * Built lazily once and then reused.
	 */
	protected AudioFocusRequest focusRequest = null;

	// Disable features not applicable to this player
	@Override
	protected final void onPlayStarted() {}
	@Override
	protected final void onPlayPaused() {}
	@Override
	protected final void onPlayStopped() {}
	@Override
	protected final void onPlayCompleted() {}
	@Override
	protected final void onSourceChanged(String source, long offset) {}
	@Override
	protected final void onSourceUrlChanged(String source) {}

	@Override
	AudioFocusRequest buildFocusRequest(){
		// Reusing one request object means abandoning focus on API 26+ passes the same request
		// that was used to gain it.
		if(focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(focusListener)
				.build();
		}

		return focusRequest;
	}

	@Override
	int getMediaKind() { return AudioAttributes.USAGE_MEDIA; }

	@Override
	int getSourceKind() { return AudioAttributes.CONTENT_TYPE_MUSIC; }

	@Override
	public String getPlayAction() {
		return "com.mivorio.dev396765.app378077.soundboard.action.PLAY";
	}

	@Override
	public String getPauseAction() {
		return "com.mivorio.dev396765.app378077.soundboard.action.PAUSE";
	}

	@Override
	public String getStopAction() {
		return "com.mivorio.dev396765.app378077.soundboard.action.STOP";
	}

	@Override
	public String getSkipAction() {
		return "com.mivorio.dev396765.app378077.soundboard.action.SKIP";
	}

	@Override
	public String getRewindAction() {
		return "com.mivorio.dev396765.app378077.soundboard.action.REWIND";
	}

	@Override
	void requestAudioFocus() {
		// API 26+ uses an AudioFocusRequest and older versions the music stream type. A request is
		// skipped when focus is already held, and a failed request leaves the state as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusState != AudioFocusState.Focused) {
				if (focusListener != null && focusListener.requestFocus(buildFocusRequest())) {
					audioFocusState = AudioFocusState.Focused;
				}
			}
		} else {
			if (audioFocusState != AudioFocusState.Focused) {
				if (focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
					audioFocusState = AudioFocusState.Focused;
				}
			}
		}
	}

	@Override
	void releaseAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Abandoning happens only while Focused; a null listener or a failed call keeps the
			// state Focused.
			if (audioFocusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonFocus(buildFocusRequest())) {
				audioFocusState = AudioFocusState.Unfocused;
			}
		} else {
			if (audioFocusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
				audioFocusState = AudioFocusState.Unfocused;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder around this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registered on the application context. A failed registration is swallowed, so the
		// service still starts without the noisy-output pause.
		try {
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException;
			// swallowing it keeps onDestroy from failing.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	final void play(Intent i) {
		// Rewind old soundboard before starting new
		if (playbackState == PlaybackState.Playing && mediaControls != null && mediaControls.hasCapability(MediaControls.Capability.SEEK_TO)) {
			mediaControls.seekTo(0);
		}

		// The new clip then starts through the base class.
		super.play(i);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Preparation completing switches to Playing and refreshes the foreground notification,
		// for example "<now playing text> (<playing label>)".
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateForegroundNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored; the service still returns START_NOT_STICKY.
		if (intent != null) {
			final String action = intent.getAction();

			// Comparing with the literal first means a null action matches no branch and does
			// nothing.
			if ("com.mivorio.dev396765.app378077.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev396765.app378077.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev396765.app378077.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev396765.app378077.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev396765.app378077.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev396765.app378077.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev396765.app378077.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev396765.app378077.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY asks the system not to recreate the service after it is killed unless
		// intents are pending.
		return START_NOT_STICKY;
	}
}
