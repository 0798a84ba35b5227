package com.mivorio.dev894708.app1053564;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Audio service for soundboard clips. A repeated PLAY restarts the current sound from the
 * beginning, and playback pauses when the output becomes noisy.
 */
public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;
    private BroadcastReceiver noisyReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Pause playback when the audio output is about to become noisy (e.g. headphones unplugged).
                Intent pauseIntent = new Intent("com.mivorio.dev894708.app1053564.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev894708.app1053564.extra.IGNORE_PAUSE_IF_STOPPED", true);

                // The pause request is handled directly on the receiver's thread, with flags and
                // startId of 0, instead of going through startService.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application context, so unregistering in onDestroy must use the same
        // context. A registration failure is swallowed so it cannot abort service creation.
        try {getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));} catch (Exception ex) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Failures such as the receiver never having been registered are ignored.
        try {getApplicationContext().unregisterReceiver(noisyReceiver);} catch (Exception ex) {}
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        // The localized "playing" label is appended to the current subject text before the service
        // may move to the foreground.
        setPlayerSubject(getPlayerSubject() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundIfNeeded();
    }

    /**
     * A null intent and unknown actions are ignored. START_NOT_STICKY means the system does not
     * recreate the service just to resume it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev894708.app1053564.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev894708.app1053564.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev894708.app1053564.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev894708.app1053564.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev894708.app1053564.soundboard.action.REWIND".equals(action)) {
                seekStart();
            } else if ("com.mivorio.dev894708.app1053564.soundboard.action.URL".equals(action)) {
                handleUrlIntent(intent);
            } else if ("com.mivorio.dev894708.app1053564.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pausePlaybackIfNeeded();
            } else if ("com.mivorio.dev894708.app1053564.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                startPlaybackIfNeeded(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    final int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    final void startPlayback(Intent intent) {
        // Seek back to the beginning if already playing.
        if (state == PlaybackState.Playing) {
            if (mediaPlayer != null) {
                // If the player cannot seek, the superclass handles the request without rewinding.
                if (mediaPlayer.supportsOperation(AudioPlayer.Operation.SEEK_TO)) {
                    mediaPlayer.seekTo(0);
                }
            }
        }

        super.startPlayback(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // The request is built once and cached, so abandoning focus passes the same instance that
        // was used to request it.
        if (focusRequest == null) {

            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(buildAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest exists only from API 26, so older devices use the legacy call. The
        // state becomes Owner only when the request succeeds, and nothing happens without a
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioFocusState.Owner && focusListener != null) {
                if (focusListener.requestFocus(buildFocusRequest())) {
                    audioFocus = AudioFocusState.Owner;
                }
            }
        } else {
            if (audioFocus != AudioFocusState.Owner && focusListener != null) {
                if (focusListener.requestFocusLegacy(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                    audioFocus = AudioFocusState.Owner;
                }
            }
        }
    }

    @Override
    final void releaseFocus() {
        // The state becomes Free only after focus is actually abandoned. The call is skipped when
        // focus is not held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocusState.Owner && focusListener != null) {
                if (focusListener.abandonFocus(buildFocusRequest())) {
                    audioFocus = AudioFocusState.Free;
                }
            }
        } else {
            if (audioFocus == AudioFocusState.Owner && focusListener != null) {
                if (focusListener.abandonFocusLegacy()) {
                    audioFocus = AudioFocusState.Free;
                }
            }
        }
    }

    @Override
    protected final void onSourceChanged(String url) {}

    @Override
    protected final void onPlayerReset() {}

    @Override
    protected final void onSeekStart() {}

    @Override
    protected final void onSeekEnd() {}

    @Override
    protected final void onTrackProgress(String url, long position) {}

    @Override
    protected final void onRelease() {}

    /**
     * These action strings must match the ones compared in onStartCommand.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev894708.app1053564.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev894708.app1053564.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev894708.app1053564.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev894708.app1053564.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev894708.app1053564.soundboard.action.REWIND";
    }
}
