/*
 * Drives SoundboardService under Robolectric by sending it action intents, each built from one
 * action prefix plus a verb, and checks its play state, position, current item, now-playing text,
 * foreground notification, audio-focus request and its reaction to a noisy-output broadcast. setUp
 * must run first: it registers media with AppHost, binds the service through AudioServiceTest and
 * hands it a playlist, so every test starts with the same clips loaded. The tests move playback
 * time forward by idling the main looper, so positions can be compared in exact milliseconds.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private SoundboardService service;
    private Playlist clips;

    @Before
    public void setUp() {
        AppHost.registerMedia();
        service = AudioServiceTest.bind(SoundboardService.class);
        clips = AudioServiceTest.playlist("board", "bell", "horn");
        service.setPlaylist(clips);
    }

    /**
     * Every verb goes through AudioServiceTest.start, the same entry point the URL test uses for
     * its intent with data.
     */
    private void send(String action) {
        AudioServiceTest.start(service, new Intent("com.mivorio.dev894708.app1053564.soundboard.action." + action));
    }

    @Test
    public void aSecondPlayRestartsTheClip() {
        send("PLAY");
        assertTrue(service.isPlaying());
        // The now-playing text is the clip's name followed by the playing string resource in
        // parentheses.
        assertEquals("bell (" + service.getString(R.string.audio_notification_playing) + ")", service.getNowPlayingText());
        // The service has posted its foreground notification under id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        AudioManager audioManager = (AudioManager) service.getSystemService(AudioManager.class);
        // Focus is requested as a transient gain that lets other audio duck rather than stop.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        // After 1000 ms of looper time the position reads 1000, so the 0 after the second PLAY
        // shows a restart from the first clip rather than a no-op.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1000, service.getCurrentPosition());
        send("PLAY");
        assertEquals(0, service.getCurrentPosition());
        assertSame(clips.get(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pausesResumesSkipsRewindsAndStops() {
        send("PLAY");
        send("PAUSE");
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // PAUSE_IF_PLAYING while already paused leaves the service paused, so the next
        // PLAY_IF_PAUSED still resumes it.
        send("PAUSE_IF_PLAYING");
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());

        send("SKIP");
        assertSame(clips.get(1), service.getCurrentItem());
        // Playing for a second first makes the position non-zero, so the 0 after REWIND shows a
        // real seek back.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        send("REWIND");
        assertEquals(0, service.getCurrentPosition());

        send("STOP");
        assertTrue(service.isStopped());
    }

    @Test
    public void playsAUrlAsAPlaylistOfItsOwn() {
        // The URL action carries the clip's address as the intent data; the service replaces its
        // playlist with a single item for it.
        Intent url = new Intent("com.mivorio.dev894708.app1053564.soundboard.action.URL",
                Uri.parse("http://localhost/clips/whistle.wav"));
        AudioServiceTest.start(service, url);
        assertTrue(service.isPlaying());
        assertEquals("http://localhost/clips/whistle.wav", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().size());
        // The now-playing text begins with the last path segment of the URL.
        assertTrue(service.getNowPlayingText().startsWith("whistle.wav"));
    }

    @Test
    public void pausesWhenTheOutputBecomesNoisy() {
        send("PLAY");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast is delivered on the main looper, so it must be idled before the state is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPaused());

        // After onDestroy the same broadcast leaves playback running, which shows the noisy-output
        // receiver is dropped there.
        service.onDestroy();
        send("PLAY");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
    }
}
