package com.mivorio.dev894708.app1053564;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the current playlist. Screens bind to it for its state and start it with the actions of
 * {@link #getPlayAction()} and the others; it tells them what happens through local broadcasts
 * (category DEFAULT). It plays in the foreground while playing, moves on when a track ends as the
 * playlist's modes say, and holds audio focus while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocusState { Owner, Free }

    private static final String PREFIX = "com.mivorio.dev894708.app1053564.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * The services alive in this process, which the playlist managers' reports reach. Used on
     * the main thread only.
     */
    private static final Set<AudioService> services = new HashSet<>();

    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer mediaPlayer;
    AudioFocusState audioFocus = AudioFocusState.Free;
    FocusListener focusListener = new FocusListener();
    /**
     * Tracks that failed in a row; playback stops when every track of the playlist has failed.
     */
    int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private String playerSubject = "";
    private int playerType;
    private boolean streaming;
    /**
     * Playback paused for a passing loss of audio focus, to go on when focus comes back.
     */
    private boolean resumePending;
    private AudioFocusRequest focusRequest;

    // A PLAY for a playlist that this service does not hold waits for its manager to load it.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    // The cache, whose copy of a track plays instead of the network, from where it was left.
    private AudioCacheService cacheService;
    private int resumePosition;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        services.add(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        services.remove(this);
        stopPlayback();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                playPrevious();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * A manager loaded a playlist: a PLAY that waits for it plays now. Called on any thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<>(services)) {
                    service.playlistArrived(playlist);
                }
            }
        });
    }

    /**
     * A manager expanded a playlist: a PLAY that waits for it plays the expanded one now.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void playlistArrived(Playlist list) {
        if (list == null || pendingPlaylistId == null || !pendingPlaylistId.equals(list.id)) {
            return;
        }
        pendingPlaylistId = null;
        setPlaylist(list);
        errorCount = 0;
        list.setCurrentIndex(list.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : 0);
        playCurrent();
    }

    private void sendLoadIntent() {
        try {
            if (pendingLoadIntent != null) {
                pendingLoadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
        }
    }

    /**
     * Plays the track that the intent's TRACK_INDEX names, else the current one, else the first.
     * The track already loaded goes on (or resumes) rather than starting again.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            sendLoadIntent();
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        if (isPrepared() && AudioItem.areSame(playlist.get(index), currentItem)) {
            resumePlayback();
        } else {
            playCurrent();
        }
    }

    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            return;
        }
        currentItem = item;
        requestFocus();
        if (mediaPlayer == null) {
            mediaPlayer = new AudioPlayer(this);
        } else {
            onPlayerReset();
        }
        mediaPlayer.reset(item.type.isLiveStream());
        setPlayerSubject(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        try {
            openSource(item);
            onSourceChanged(item.uri);
            mediaPlayer.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            playbackFailed();
        }
    }

    /**
     * Sets the item's data source: an asset under the playlist's audio folder, the cached copy of
     * a remote file (resumed where it was left), or its URI.
     */
    private void openSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.audioFolder;
            AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            try {
                mediaPlayer.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else if (cacheService != null && cacheService.isCached(item.uri)
                && new File(cacheService.getFilePath(item.uri)).exists()) {
            mediaPlayer.player.setDataSource(cacheService.getFilePath(item.uri));
            resumePosition = cacheService.getItem(item.uri).position;
        } else {
            streaming = true;
            mediaPlayer.player.setDataSource(item.uri);
        }
    }

    private void resumePlayback() {
        if (state == PlaybackState.Paused && isPrepared()) {
            requestFocus();
            mediaPlayer.player.start();
            setState(PlaybackState.Playing);
            startForegroundIfNeeded();
        }
    }

    /**
     * Pauses what plays. A pause that the user asks for cancels a pending resume.
     */
    void pausePlayback(boolean byUser) {
        if (byUser) {
            resumePending = false;
        }
        if (state == PlaybackState.Playing && isPrepared()) {
            mediaPlayer.player.pause();
            onTrackProgress(currentItem.uri, mediaPlayer.player.getCurrentPosition());
            savePosition(mediaPlayer.player.getCurrentPosition());
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    void pausePlaybackIfNeeded() {
        if (isPlaying()) {
            pausePlayback(true);
        }
    }

    void startPlaybackIfNeeded(Intent intent) {
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    void stopPlayback() {
        resumePending = false;
        if (mediaPlayer != null) {
            if (isPrepared()) {
                onTrackProgress(currentItem.uri, mediaPlayer.player.getCurrentPosition());
                savePosition(mediaPlayer.player.getCurrentPosition());
            }
            mediaPlayer.release();
            mediaPlayer = null;
            onRelease();
        }
        streaming = false;
        releaseFocus();
        stopForeground(true);
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    private void playPrevious() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrent();
        }
    }

    void seekStart() {
        seekTo(0);
    }

    void seekTo(int millis) {
        if (mediaPlayer != null && mediaPlayer.supportsOperation(AudioPlayer.Operation.SEEK_TO)) {
            onSeekStart();
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * Plays the intent's data URI as a playlist of its own.
     */
    void handleUrlIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String url = uri.toString();
        Playlist list = new Playlist.PlaylistBuilder(url, url).addTracks(new String[] { url },
                new String[] { uri.getLastPathSegment() }, new String[] { "" },
                new String[] { AudioItem.ItemType.REMOTE.name() }).build();
        list.setCurrentIndex(0);
        setPlaylist(list);
        errorCount = 0;
        playCurrent();
    }

    /**
     * Keeps the place that a cached track reached; the cache ignores a track it doesn't hold.
     */
    private void savePosition(int position) {
        if (cacheService != null) {
            cacheService.setPosition(currentItem.uri, position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
            resumePosition = 0;
        }
        setState(PlaybackState.Playing);
        startForegroundIfNeeded();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onTrackProgress(currentItem.uri, mp.getDuration());
        savePosition(0);
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackFailed();
        return true;
    }

    /**
     * Says what failed and goes on with the next track, or stops once every track has failed
     * (and then says it, so that the message outlasts the stop).
     */
    private void playbackFailed() {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getPlayerSubject()));
        errorCount++;
        if (playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            broadcast(intent);
            playCurrent();
        } else {
            stopPlayback();
            broadcast(intent);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        onSeekEnd();
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /**
     * Sets the now-playing text, which the notification shows.
     */
    void setPlayerSubject(String subject) {
        playerSubject = subject;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", subject);
        broadcast(intent);
    }

    String getPlayerSubject() {
        return playerSubject;
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * While playing, runs in the foreground with a notification of what plays.
     */
    void startForegroundIfNeeded() {
        if (state != PlaybackState.Playing) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(playerSubject)
                .build();
        startForeground(getNotificationId(), notification);
    }

    /**
     * The id of this kind of service's notification.
     */
    int getNotificationId() {
        return 1;
    }

    /**
     * The audio focus this service asks for.
     */
    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, so that focus is given back with the request that took it.
     */
    AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusType())
                    .setAudioAttributes(buildAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        if (audioFocus != AudioFocusState.Owner && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(buildFocusRequest()) : focusListener.requestFocusLegacy(getFocusType()))) {
            audioFocus = AudioFocusState.Owner;
        }
    }

    void releaseFocus() {
        if (audioFocus == AudioFocusState.Owner && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(buildFocusRequest()) : focusListener.abandonFocusLegacy())) {
            audioFocus = AudioFocusState.Free;
        }
    }

    // Hooks for subclasses, called when their names say.

    protected void onSourceChanged(String url) {
    }

    protected void onPlayerReset() {
    }

    protected void onSeekStart() {
    }

    protected void onSeekEnd() {
    }

    /**
     * The position (ms) that playback of the track reached when it paused, stopped or ended.
     */
    protected void onTrackProgress(String url, long position) {
    }

    protected void onRelease() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position (ms) in the loaded track, or -1.
     */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? mediaPlayer.player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return playerSubject;
    }

    public boolean isPrepared() {
        return mediaPlayer != null && mediaPlayer.prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Plays from the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    /**
     * Asks for and gives back audio focus, and pauses and resumes as focus comes and goes.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        private AudioManager audioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusLegacy(int focusType) {
            return audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusType)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusLegacy() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumePending) {
                    resumePending = false;
                    resumePlayback();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioFocus = AudioFocusState.Free;
                pausePlayback(true);
            } else {
                boolean wasPlaying = isPlaying();
                pausePlayback(false);
                resumePending = wasPlaying;
            }
        }
    }
}
