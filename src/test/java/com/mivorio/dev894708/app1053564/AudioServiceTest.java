/*
 * Drives the playback service under Robolectric the way the screens do: each test binds a fresh
 * service, gives it a playlist of remote tracks, sends it start intents, and idles the main looper
 * so posted work and local broadcasts run before anything is checked. A receiver registered in
 * setUp records every broadcast the service sends, in order. Helpers then pull one extra out of
 * the broadcasts of a given action, so a test can compare the sequence of states, errors or seek
 * positions it saw. The service's getters, the playlist's index and state, the foreground
 * notification and the audio focus fields are checked alongside.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action and extra key starts with this prefix; the helpers append "broadcast." or
     * "extra." and a name, so "STATE" becomes PREFIX + "extra.STATE".
     */
    static final String PREFIX = "com.mivorio.dev894708.app1053564.";
    static final String TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /**
     * The local broadcasts that the services send, in order.
     */
    static List<Intent> recordBroadcasts() {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The five service broadcasts; anything else sent locally is not recorded.
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent filter matches only if it holds every category the intent carries, so adding
        // the default category lets broadcasts that carry it be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach this receiver only when the main looper runs, which is why
        // start() idles the looper after each command.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * The values of one extra of the broadcasts with this action.
     */
    static List<Object> extras(List<Intent> broadcasts, String action, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
                // A broadcast without extras adds null rather than being skipped, so the list
                // keeps one entry per broadcast of that action.
                values.add(intent.getExtras() != null ? intent.getExtras().get(PREFIX + "extra." + extra) : null);
            }
        }
        return values;
    }

    static Object last(List<Object> values) {
        // Gives null for an empty list, so an assertion on a missing broadcast fails on the value
        // rather than throwing.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /**
     * A playlist of remote tracks whose titles are their names.
     */
    static Playlist playlist(String id, String... names) {
        String[] uris = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = "http://localhost/" + names[i] + ".wav";
            types[i] = "remote";
        }
        return new Playlist.PlaylistBuilder(id, id).addTracks(uris, names, names, types).build();
    }

    /**
     * Creates the service and binds to it as the screens do.
     */
    @SuppressWarnings("unchecked")
    static <T extends AudioService> T bind(Class<T> serviceClass) {
        // create() runs the service's onCreate before it is bound.
        T service = Robolectric.buildService(serviceClass).create().get();
        // onBind returns the service's binder, and its serviceRef gives back the same service
        // instance, which the tests then call directly.
        return ((ServiceBinder<T>) service.onBind(new Intent())).serviceRef.get();
    }

    static void start(AudioService service, Intent intent) {
        // Flags 0 and start id 1 stand for a first ordinary start; idling the looper afterwards
        // lets the posted playback work and broadcasts finish before the caller checks them.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private List<Intent> broadcasts;
    private AudioService service;

    @Before
    public void setUp() {
        // Runs before the receiver is registered and the service bound, so the service sees it
        // from onCreate on and the first broadcast is already recorded.
        AppHost.registerMedia();
        broadcasts = recordBroadcasts();
        service = bind(AudioService.class);
    }

    private void play(int index) {
        start(service, new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, index));
    }

    private List<Object> states() {
        return extras(broadcasts, "STATE_CHANGED", "STATE");
    }

    @Test
    public void playsTheTrackAtTheIndexAndSaysWhatPlays() {
        Playlist list = playlist("screen", "one", "two", "three");
        service.setPlaylist(list);
        play(1);

        // Playing the track at index 1 must pass through Preparing before Playing, with no other
        // state broadcast in between.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("two", last(extras(broadcasts, "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT")));
        assertEquals("two", service.getNowPlayingText());
        // isStreaming holds because every track this helper builds is of the remote type.
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertSame(list.get(1), service.getCurrentItem());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        // The duration comes from the media registered in setUp, not from the playlist.
        assertEquals(AppHost.TRACK_MILLIS, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("two", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification must sit on a channel whose name is the channel string resource.
        assertEquals(service.getString(R.string.audio_manager_notification_channel),
                service.getSystemService(android.app.NotificationManager.class).getNotificationChannel(notification.getChannelId()).getName());
    }

    @Test
    public void pausesResumesStepsAndStops() {
        Playlist list = playlist("screen", "one", "two", "three");
        service.setPlaylist(list);
        play(0);

        start(service, new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        // Pausing takes the service out of the foreground while keeping it alive.
        assertTrue(shadowOf(service).isForegroundStopped());
        play(0);
        assertTrue(service.isPlaying());
        // The second play resumes the same track, so it adds Playing without a new Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        // Next moves from index 0 to 1 and Previous back to 0, and playback continues across both.
        start(service, new Intent(service.getNextAction()));
        assertSame(list.get(1), service.getCurrentItem());
        start(service, new Intent(service.getPreviousAction()));
        assertSame(list.get(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        start(service, new Intent(service.getStopAction()));
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // A stopped service reports position -1 and is no longer prepared.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        Playlist list = playlist("screen", "one", "two");
        service.setPlaylist(list);
        play(0);

        // Advancing the clock by one track's length ends track 0, and under the list's repeat mode
        // playback moves on to track 1.
        ShadowLooper.idleMainLooper(AppHost.TRACK_MILLIS, TimeUnit.MILLISECONDS);
        assertSame(list.get(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // With ONE_TRACK the end of track 1 starts track 1 again instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        ShadowLooper.idleMainLooper(AppHost.TRACK_MILLIS, TimeUnit.MILLISECONDS);
        assertSame(list.get(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // With OFF the end of the last track stops playback, and the index stays at 1 rather than
        // wrapping to 0.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(AppHost.TRACK_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void seeksAndSaysWhereButNotInALiveStream() {
        Playlist list = playlist("screen", "one");
        // Only this list is marked as a live stream; the first part plays a separate, plain copy.
        list.get(0).type = AudioItem.ItemType.STREAM;
        service.setPlaylist(playlist("screen", "one"));
        play(0);
        service.seekTo(1000);
        ShadowLooper.idleMainLooper();
        // The seek is reported with the position asked for, as a boxed int, hence the comparison
        // with 1000.
        assertEquals(1000, last(extras(broadcasts, "POSITION_CHANGED", "SEEK_POSITION")));
        assertEquals(1000, service.getCurrentPosition());

        service.setPlaylist(list);
        play(0);
        service.seekTo(2000);
        ShadowLooper.idleMainLooper();
        // The seek in the live stream broadcasts nothing, so only the earlier seek is recorded.
        assertEquals(1, extras(broadcasts, "POSITION_CHANGED", "SEEK_POSITION").size());
    }

    @Test
    public void aPlayForAPlaylistItLacksWaitsUntilTheManagerLoadsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist other = playlist("other", "a", "b");
        new Playlist.PlaylistLoader(other).write(app, "other.json");
        service.setPlaylist(playlist("screen", "one"));
        Intent load = Audio612286_PlaylistManager.createLoadIntent(app, "other.json");
        // The play names another playlist and carries the pending intent that loads it, so the
        // service cannot play until that list arrives.
        Intent play = new Intent("com.mivorio.dev894708.app1053564.audio.action.PLAY")
                .putExtra(TRACK_INDEX, 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "other")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        // Clearing the started services makes the next one read the intent the service itself
        // started.
        shadowOf(app).clearStartedServices();
        start(service, play);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // While waiting for its playlist the service stays stopped.
        assertTrue(service.isStopped());

        // A loaded playlist with a different id is ignored by the waiting play.
        AudioService.onPlaylistLoaded(playlist("third", "x", "y"));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isStopped());

        // Running the manager on the intent it was sent reads other.json and hands the list to the
        // service, which then plays index 1 from it.
        Robolectric.buildIntentService(Audio612286_PlaylistManager.class, sent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPlaylist().isSamePlaylist(other));
        assertEquals(other.getUri(1), service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndSkippedUntilAllHaveFailed() {
        Playlist list = playlist("screen", "one", "two");
        // Track one becomes an asset in a folder that has no such file, so opening it fails while
        // track two, still remote, can play.
        list.audioFolder = "nowhere";
        list.get(0).type = AudioItem.ItemType.ASSET;
        service.setPlaylist(list);
        play(0);
        assertEquals("[Unable to play one]", extras(broadcasts, "ERROR", "ERROR_MESSAGE").toString());
        assertSame(list.get(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        start(service, new Intent(service.getStopAction()));
        list.get(1).type = AudioItem.ItemType.ASSET;
        // The count is reset by hand so the second run counts only its own failures; with both
        // tracks failing, playback stops after two errors.
        service.errorCount = 0;
        play(0);
        assertTrue(service.isStopped());
        // The list still holds the first run's error, then one error for each track of the second
        // run.
        assertEquals("[Unable to play one, Unable to play one, Unable to play two]",
                extras(broadcasts, "ERROR", "ERROR_MESSAGE").toString());
        assertEquals(2, service.errorCount);
    }

    @Test
    public void aPassingLossOfFocusPausesUntilFocusComesBack() {
        service.setPlaylist(playlist("screen", "one"));
        play(0);
        assertEquals(AudioService.AudioFocusState.Owner, service.audioFocus);

        // A transient loss pauses, and the gain that follows resumes because a resume is pending.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Clearing the pending resume after a duckable loss means the next gain leaves the service
        // paused.
        service.setResumePending(false);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        play(0);
        // A permanent loss gives the focus up, and a later gain does not resume playback.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.AudioFocusState.Free, service.audioFocus);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        start(service, new Intent(service.getStopAction()));
        // Stopping releases the media player and clears the field.
        assertNull(service.mediaPlayer);
    }
}
