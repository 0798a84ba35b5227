/*
 * Robolectric tests drive the Audio612288 screen through ScreenHost, which opens the activity and
 * hands out the AudioService and AudioCacheService the screen binds to. Each test opens the
 * screen, then acts on rows, the options menu, the control buttons or the dialogs. It then waits
 * on player or service state with host.await before it checks views, toasts, started intents or
 * service state. The row helpers scroll a position into view and idle the main looper before a
 * view is looked up, and the context-menu helpers build on that row. Every test must call open,
 * because tearDown shuts down the controller that open stores.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio612288Test {

    /**
     * Loopback uri that the tests expect as row 2's track: auto-play of track 2, the share text
     * and the cache jobs on row 2 all compare against it.
     */
    static final String REMOTE = "http://127.0.0.1:8765/remote.wav";

    ScreenHost host;
    /**
     * Holds only the most recently opened activity; reopening replaces it, and tearDown shuts down
     * just this one.
     */
    ActivityController<Audio612288> controller;
    Audio612288 screen;

    @Before
    public void setUp() throws Exception {
        // A new host for each test; no screen is opened here, so each test chooses its own extras.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // The controller is paused, stopped and destroyed in lifecycle order. DataSource.reset
        // drops the file descriptor transform and metadata a test set up, so they cannot leak into
        // the next test.
        controller.pause().stop().destroy();
        DataSource.reset();
        host.close();
    }

    Audio612288 open(Bundle extras) throws Exception {
        // Null extras opens the screen as the start screen does; screen is replaced so every
        // helper acts on the newest activity.
        controller = host.open("Audio612288", extras);
        screen = controller.get();
        return screen;
    }

    AudioService player() {
        // Looked up on every call rather than kept, so after a reopen it returns whatever instance
        // the host holds then.
        return host.service(AudioService.class);
    }

    String text(int id) {
        // The cast throws if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The row, scrolled into view and laid out.
     */
    View row(int position) {
        screen.recyclerView.scrollToPosition(position);
        // Idling 20 ms lets the scroll and the following layout run; without it findViewByPosition
        // can return null for a row that was off screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return screen.layoutManager.findViewByPosition(position);
    }

    /**
     * The row's context menu as a long press builds it.
     */
    ContextMenuBuilder contextMenu(int position) {
        // row() lays the row out first, so ScreenHost builds the menu from a view that is attached
        // and bound.
        return ScreenHost.contextMenu(row(position));
    }

    /**
     * The options menu as the screen creates and prepares it.
     */
    Menu optionsMenu() {
        // A fresh MenuBuilder each call, so no checked or visible state carries over between
        // calls.
        Menu menu = new MenuBuilder(screen);
        // Create and then prepare run in the framework's order, so items that prepare adjusts
        // appear as they would on screen.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Picks the row's context-menu entry of the group, which must be offered.
     */
    void select(int position, int group) throws Exception {
        MenuItem item = ScreenHost.item(contextMenu(position), group);
        assertNotNull("group " + group + " not offered", item);
        // True means the screen consumed the selection; a false return fails the test here.
        assertTrue(screen.onContextItemSelected(item));
    }

    /**
     * The groups that the row's context menu offers.
     */
    List<Integer> groups(int position) {
        return ScreenHost.groups(contextMenu(position));
    }

    /**
     * The text of a view in the latest dialog, once the looked-up info dialog shows.
     */
    String infoText(int id) throws Exception {
        // Both conditions are needed because a ProgressDialog is the latest dialog while the
        // lookup runs, and only the AlertDialog carries the info views.
        host.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as "", so tests can assert empty text for fields the dialog leaves
        // out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    void tap(int position) throws Exception {
        row(position).performClick();
        // The wait assumes the tapped row can play; every tap in these tests is followed by play.
        host.await(() -> player().isPlaying());
    }

    @Test
    public void opensFromTheStartScreenWithItsTracks() throws Exception {
        open(null);
        // Four rows: the first is Chime and the last (position 3) is Live stream.
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live stream", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the title shows the no-track string.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(screen.getString(R.string.Audio612288_activity_title), screen.getSupportActionBar().getTitle());
    }

    @Test
    public void refreshIsOfferedOnlyForAListThatExpands() throws Exception {
        open(null);
        // This list offers go-to-current-track but not refresh.
        assertNull(optionsMenu().findItem(R.id.refresh));
        assertNotNull(optionsMenu().findItem(R.id.goto_current_track));
    }

    @Test
    public void listPositionComesBackOnReturn() throws Exception {
        open(null);
        // Scrolling to the last row gives a non-zero offset to save before the screen is
        // destroyed.
        row(3);
        controller.pause().stop().destroy();
        open(null);
        // The restored position is applied on layout, which the idle lets run before the offset is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(screen.recyclerView.computeVerticalScrollOffset() > 0);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open(null);
        tap(1);
        assertEquals("Bell", player().getCurrentItem().title);
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        // Bell's total length shows as minutes and two-digit seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() throws Exception {
        Bundle extras = new Bundle();
        // Track index 2 is the row whose uri is REMOTE, and it plays only after the screen has
        // bound the service.
        extras.putInt("AutoPlayTrack", 2);
        open(extras);
        host.await(() -> player().isPlaying());
        assertEquals(REMOTE, player().getCurrentItem().uri);
    }

    @Test
    public void controlsPauseBlinkPlaySkipSeekAndStop() throws Exception {
        open(null);
        tap(0);
        screen.findViewById(R.id.pause).performClick();
        host.await(() -> player().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: hidden at 600 ms, and visible again after another
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.await(() -> player().isPlaying());
        screen.findViewById(R.id.next).performClick();
        host.await(() -> "Bell".equals(player().getCurrentItem().title) && player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        host.await(() -> "Chime".equals(player().getCurrentItem().title) && player().isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes the change a seek; 2000 ms shows as 0:02 once the player reports it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.await(() -> player().getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        // Stop from the options menu leaves the play button showing.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await(() -> player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void skippingWhileTheServiceHoldsAnotherListMovesThisListOnly() throws Exception {
        open(null);
        // The service now holds a list with id "other", not this screen's list.
        player().setPlaylist(AudioServiceTest.playlist("other", "a"));
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        // Skips made while the service holds another list only move the activated row here: the
        // service keeps "other" and does not start playing.
        host.pump();
        assertTrue(row(1).isActivated());
        assertEquals("other", player().getPlaylist().id);
        assertFalse(player().isPlaying());
    }

    @Test
    public void shuffleAndRepeatToastTheirModesWhichAreKept() throws Exception {
        open(null);
        // Each indicator click both toasts the new mode and sets it on the player.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // After a reopen the options menu shows the shuffle and repeat modes that were set before.
        controller.pause().stop().destroy();
        open(null);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() throws Exception {
        open(null);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tap(3);
        ShadowToast.reset();
        final int[] scrolled = {-1};
        // Replaces the screen's layout manager with one that only records the target, so the test
        // reads which position the menu item scrolls to without real scrolling.
        screen.layoutManager = new LinearLayoutManager(screen) {
            @Override
            public void scrollToPosition(int position) {
                scrolled[0] = position;
            }
        };
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Row 3 is the playing track after tap(3), and no toast is shown when there is a current
        // track.
        assertEquals(3, scrolled[0]);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void controlsTakeTheToolbarColourUpLeadsToTheStartScreenAndVolumeKeysSetMusic() throws Exception {
        open(null);
        // The colour handed to the swatch callback becomes the control panel's background; the -1
        // second argument is passed as it stands.
        screen.onToolbarSwatchReady(0xFF1060C0, -1);
        assertEquals(0xFF1060C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // Volume keys on this screen adjust the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        assertNotNull(screen.findViewById(R.id.contentAdLayout));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up from the action bar starts Activity000.
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoWaitsThenShowsAnAssetsTags() throws Exception {
        // Every asset file descriptor maps to the data source "asset", so the metadata registered
        // under it answers whichever asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open(null);
        // Group 6 is the track-info entry in all the info tests.
        select(1, 6);
        // A progress dialog shows at once while the lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Bell", infoText(R.id.title_text));
        assertEquals("The Artist", infoText(R.id.artist_text));
        assertEquals("1999", infoText(R.id.year_text));
        assertEquals("A short bell, played from the app's assets.", infoText(R.id.description_text));
        // The pending lookup is cleared once its result is shown.
        assertNull(screen.pendingTask);

        Dialog before = ShadowDialog.getLatestDialog();
        // After recreation, the re-shown dialog is a new instance yet shows the same title and
        // tags, which the new activity must have restored.
        controller.recreate();
        screen = controller.get();
        // The framework shows the saved managed dialog again (Robolectric's showDialog keeps none).
        screen.showDialog(2);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("The Artist", infoText(R.id.artist_text));
        assertEquals("Bell", infoText(R.id.title_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // Tags for a remote file are keyed by its uri.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        open(null);
        select(2, 6);
        assertEquals("Remote tone", infoText(R.id.title_text));
        assertEquals("The Album", infoText(R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersFigures() throws Exception {
        open(null);
        select(3, 6);
        // For a live stream, the title and the song the server reports are joined by a blank line.
        assertEquals("Live stream\n\nStand-in Song", infoText(R.id.title_text));
        String figures = infoText(R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(screen.getString(R.string.metadata_status_online)));
        // The figures start with the online status and contain the bitrate formatted as 128.
        assertTrue(figures, figures.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWhoseServerFailsGetsTheTitleOnlyAndIsNotAskedAgain() throws Exception {
        open(null);
        // A loopback uri on port 1, where the test expects the server lookup to fail.
        String dead = "http://127.0.0.1:1/live.wav";
        player().getPlaylist().get(3).uri = dead;
        select(3, 6);
        assertEquals("Live stream", infoText(R.id.title_text));
        assertEquals("", infoText(R.id.shoutcast_text));
        // The failed uri is remembered on the screen.
        assertEquals(dead, screen.lastFailedStreamUri);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        select(3, 6);
        // Asking again for the same failed stream starts no lookup task and shows the title alone.
        assertNull(screen.pendingTask);
        assertEquals("Live stream", infoText(R.id.title_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTitleOnly() throws Exception {
        open(null);
        // An asset name that cannot be opened leaves only the title; the pending item is cleared.
        player().getPlaylist().get(0).uri = "missing.wav";
        select(0, 6);
        assertEquals("Chime", infoText(R.id.title_text));
        assertEquals("", infoText(R.id.artist_text));
        assertNull(screen.pendingItem);
    }

    @Test
    public void trackInfoWithNothingToLookUpSaysSo() throws Exception {
        open(null);
        // Showing the info dialog with nothing pending toasts that info can't be found and clears
        // the flag.
        screen.showDialog(3);
        host.pump();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    void allowWritingSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this uid and package: MODE_ALLOWED when allowed,
        // MODE_ERRORED otherwise.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneAsksForSettingsThenStorageThenSetsIt() throws Exception {
        open(null);
        allowWritingSettings(false);
        // Group 1 sets a ringtone. With writing settings denied, the screen first shows a dialog
        // whose positive button opens the system write-settings screen.
        select(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWritingSettings(true);
        // When the settings screen returns with writing now allowed, the screen asks for storage
        // permission next and starts no service yet.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());

        // Request code 1 with the storage grant lets the screen start SetRingtoneService with the
        // ringtone type and this screen's audio folder.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(ScreenHost.PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Audio612288/playlist_1053564_894708_612288", set.getStringExtra(ScreenHost.PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void ringtoneRefusesALiveStreamNoTelephonyAndNoStorage() throws Exception {
        open(null);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 (alarm) on the live stream is refused with a toast that names the alarm sound.
        select(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With external storage removed, group 2 (notification) is refused and no service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 2);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());

        assertTrue(groups(0).contains(1));
        // With no phone type, group 1 is no longer offered.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(groups(0).contains(1));
    }

    @Test
    public void shareSendsATrackAndWhatIsPlaying() throws Exception {
        open(null);
        // Group 4 shares the row's title and uri. The share menu item uses the player's
        // now-playing text and the playing uri.
        select(2, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote tone " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, player().getNowPlayingText()) + " " + REMOTE,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheGroupsAreOfferedWhereTheyAct() throws Exception {
        open(null);
        // The remote row also offers 11 and 12, which the live-stream row lacks. Once row 0 plays,
        // its menu also offers 16 and 17.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 14, 18, 19), groups(2));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13, 14, 18, 19), groups(3));
        tap(0);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13, 14, 16, 17, 18, 19), groups(0));
        // In this test, 16 pauses and then 15 is offered and resumes play. 18 moves the position
        // back below 2000 ms, and 17 stops.
        select(0, 16);
        host.await(() -> player().isPaused());
        assertTrue(groups(0).contains(15));
        select(0, 15);
        host.await(() -> player().isPlaying());
        player().seekTo(2000);
        host.await(() -> player().getCurrentPosition() >= 2000);
        select(0, 18);
        host.await(() -> player().getCurrentPosition() < 2000);
        select(0, 17);
        host.await(() -> player().isStopped());
    }

    @Test
    public void downloadPlayAndDeleteThroughTheCache() throws Exception {
        open(null);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 downloads REMOTE into the cache, group 19 deletes it, and group 11 downloads it
        // and plays it.
        select(2, 12);
        host.await(() -> cache.isCached(REMOTE));

        select(2, 19);
        host.await(() -> !cache.isCached(REMOTE));

        select(2, 11);
        host.await(() -> cache.isCached(REMOTE) && player().isPlaying());
        assertEquals(REMOTE, player().getCurrentItem().uri);
    }

    @Test
    public void theSyncTaskSetsRowStatesRightWhenTheCacheConnects() throws Exception {
        open(null);
        // Marks REMOTE as playing in the cache while the screen is away. On reconnect the screen's
        // sync task sets it to STOPPED, and row 2 shows "Stopped".
        host.service(AudioCacheService.class).setStatus(REMOTE, CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        controller.restart().start().resume();
        host.await(() -> host.service(AudioCacheService.class).getItem(REMOTE).status == CacheItem.CacheState.STOPPED);
        host.await(() -> "Stopped".equals(((TextView) row(2).findViewById(R.id.row_cache_status)).getText().toString()));
    }
}
