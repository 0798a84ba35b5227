package com.mivorio.dev894708.app1053564;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

/**
 * The MediaPlayer of an AudioService, with what the service must know of the track it holds:
 * whether it is prepared, and whether it may seek (a live stream may not). A prepared track
 * starts at once, then the service hears of it.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener {

    enum Operation { SEEK_TO }

    final MediaPlayer player = new MediaPlayer();
    boolean prepared;
    private boolean liveStream;
    private final AudioService service;

    AudioPlayer(AudioService service) {
        this.service = service;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(service);
        player.setOnErrorListener(service);
        player.setOnSeekCompleteListener(service);
    }

    /**
     * Drops the current track, ready for the next one's data source.
     */
    void reset(boolean liveStream) {
        player.reset();
        prepared = false;
        this.liveStream = liveStream;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(service.buildAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    boolean supportsOperation(Operation operation) {
        return operation != Operation.SEEK_TO || (prepared && !liveStream);
    }

    void seekTo(int millis) {
        player.seekTo(millis);
    }

    void release() {
        prepared = false;
        player.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        service.onPrepared(mp);
    }
}
