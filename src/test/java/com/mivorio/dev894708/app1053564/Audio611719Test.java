/*
 * Drives the screen Audio611719 through a ScreenHost, which opens it from the start screen with
 * its services, and checks playback, track info, sounds, sharing, caching and scrolling. Each test
 * opens the screen with open(), acts on it through rows, context menus, clicks and menu items,
 * then lets the host pump or await until the service reaches the state being asserted. The fields
 * hold the current host, controller and screen. tearDown destroys the controller before it closes
 * the host. Tests that reopen the screen destroy the old controller first, so only one screen at a
 * time is live.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the screen Audio611719, opened from the start screen, with the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio611719Test {

    /**
     * The playlist's third row (position 2) plays this remote file: tests compare the service's
     * current uri, the cache's keys and the tags' data source against it.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/remote.wav";

    private ScreenHost host;
    /**
     * Null until open() runs; tearDown winds down a controller only when one exists.
     */
    private ActivityController<Audio611719> controller;
    private Audio611719 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    /** Stops the screen too: its receivers would stay in the process's LocalBroadcastManager. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private void open(Bundle extras) throws Exception {
        // Extras reach the screen as it opens, e.g. AutoPlayTrack; null opens it plain. screen is
        // rebound on each call, so a test that reopens acts on the new instance.
        controller = host.open("Audio611719", extras);
        screen = controller.get();
    }

    /** Lays the list out again, as the next frame would. */
    private void layOut() {
        View list = screen.recyclerView;
        // Measures at the list's current size with EXACTLY, so the layout only places rows for the
        // current scroll position and keeps the list's bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private View row(int position) {
        // Scrolls the row in and lays out first, since the recycler holds view holders only for
        // rows on screen; without the layout, findViewHolderForAdapterPosition could return null.
        screen.recyclerView.scrollToPosition(position);
        layOut();
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item of this group in the row's context menu, as a long press offers it; null if none. */
    private MenuItem contextItem(int position, int group) throws Exception {
        return ScreenHost.item(ScreenHost.contextMenu(row(position)), group);
    }

    private void select(int position, int group) throws Exception {
        MenuItem item = contextItem(position, group);
        // Fails with the group number when the row's menu doesn't offer that group, then pumps so
        // work posted by the handler runs before the test asserts.
        assertNotNull("group " + group + " not offered", item);
        screen.onContextItemSelected(item);
        host.pump();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Pumping after each action lets the screen's and services' posted callbacks run before
        // the next assertion.
        host.pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private AudioItem item(int position) {
        // The adapter's own item, so a test that changes its fields (as the missing-asset test
        // does with uri) changes what the screen acts on.
        return (AudioItem) ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(position);
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        // Waits until the service is playing and its current item is that same object, compared by
        // identity, not just any track.
        host.await(() -> audio().isPlaying() && audio().getCurrentItem() == item(position));
    }

    /** The info dialog, once it shows. */
    private View infoDialog() throws Exception {
        // The dialog counts only once the screen marks the info as showing and the latest dialog
        // is up; its root view is reached through the title field.
        host.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    private String sharedText() {
        // Takes the next started activity, so each call consumes one share intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void clickDialogButton(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.pump();
    }

    /** Lets the app write system settings or not, as the write-settings screen does. */
    private void writeSettings(int mode) {
        // Settings.System.canWrite reads this app op: MODE_ERRORED makes it false and MODE_ALLOWED
        // makes it true.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    /** The start of SetRingtoneService, if any. */
    private Intent ringtoneStart() {
        // Drains started services until SetRingtoneService, skipping any others the screen starts;
        // returns null once the queue is empty.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void opensWithItsTracksAndComesBackToItsListPosition() throws Exception {
        open(null);
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Bell", text(row(0), R.id.row_title));
        assertEquals("Audio611719/playlist_1053564_894708_611719", audio().getPlaylist().audioFolder);
        row(3);
        // At a height of 360dp the four rows don't all fit, so scrolling to row 3 leaves a later
        // row as the first fully visible one, and reopening must restore that same row.
        int top = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(top > 0);
        // Destroying the first controller before reopening keeps only one screen's receivers
        // registered.
        controller.pause().stop().destroy();

        open(null);
        layOut();
        assertEquals(top, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void refreshIsNotOfferedWithoutAFeed() throws Exception {
        open(null);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.goto_current_track));
        // Refresh shows only for a playlist with a feed, and this one has none.
        assertNull(toolbar.getMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsShowIt() throws Exception {
        open(null);
        play(1);
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Chime"));
        // Each track lasts AppHost.TRACK_MILLIS, 3000 ms, so the total reads 0:03 and the seek
        // bar's max is 3000.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnceBound() throws Exception {
        Bundle extras = new Bundle();
        // AutoPlayTrack 2 starts the third row once the screen is bound to the service, with no
        // tap.
        extras.putInt("AutoPlayTrack", 2);
        open(extras);
        host.await(() -> audio().isPlaying());
        assertEquals(REMOTE, audio().getCurrentItem().uri);
    }

    @Test
    public void controlsPlayPauseSkipSeekStopAndBlinkWhilePaused() throws Exception {
        open(null);
        // Play with no current track starts the first row, Bell; next and prev then step to Chime
        // and back.
        click(R.id.play);
        host.await(() -> audio().isPlaying());
        assertEquals("Bell", audio().getCurrentItem().title);
        click(R.id.next);
        host.await(() -> "Chime".equals(audio().getCurrentItem().title));
        click(R.id.prev);
        host.await(() -> "Bell".equals(audio().getCurrentItem().title));

        click(R.id.pause);
        host.await(() -> audio().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-made change to 1500 seeks the service; 1500 ms shows as 0:01 because
        // TimeFormatter drops the part-second (1500 / 1000 = 1).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.pump();
        assertEquals(1500, audio().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        menu(R.id.stop);
        host.await(() -> audio().isStopped());
    }

    @Test
    public void shuffleAndRepeatToastTheModeAndKeepIt() throws Exception {
        open(null);
        // From off, tapping the repeat indicator goes to one track; the menu item then sets all
        // tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        controller.pause().stop().destroy();

        // After reopening, the taps start from the kept modes: repeat goes from all tracks to off
        // and shuffle goes from on to off.
        open(null);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsARemoteFilesTags() throws Exception {
        // Robolectric's retriever knows tags only for the data sources registered here; this key
        // matches UrlInfoTask's call with the URL and an empty header map, so the artist is found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        open(null);
        select(2, Audio611719.MENU_CONTEXT_TRACK_INFO);
        View dialog = infoDialog();
        assertEquals("Remote track", text(dialog, R.id.title_text));
        assertEquals("Someone", text(dialog, R.id.artist_text));
        // No album tag was registered, so the album field is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A file on the media server", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsFigures() throws Exception {
        open(null);
        // Row 3 is the live stream: its title line joins the item's title and the song title from
        // the status page, and the figures give 3 current and 4 unique listeners.
        select(3, Audio611719.MENU_CONTEXT_TRACK_INFO);
        View dialog = infoDialog();
        assertEquals("Live stream\n\nStand-in Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 3 (4 unique)"));
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsItsTitle() throws Exception {
        open(null);
        // With the asset pointing at a file that doesn't exist, no tags can be read; the dialog
        // still shows the title, hides the empty tag fields, and trackInfoItem ends up null.
        item(0).uri = "missing.wav";
        select(0, Audio611719.MENU_CONTEXT_TRACK_INFO);
        View dialog = infoDialog();
        assertEquals("Bell", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.trackInfoItem);
    }

    @Test
    public void trackInfoWithoutAnItemToastsThatItIsUnavailable() throws Exception {
        open(null);
        // Showing dialog 3 with no item chosen shows a toast instead and leaves no dialog 3
        // behind.
        screen.showDialog(3);
        host.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoComesBackAfterRotation() throws Exception {
        open(null);
        select(0, Audio611719.MENU_CONTEXT_TRACK_INFO);
        infoDialog();
        // recreate stands in for rotation, and screen is rebound to the new instance before the
        // dialog is shown again.
        controller.recreate();
        screen = controller.get();
        host.pump();
        // Robolectric's activities keep no managed dialogs: show it as the framework does.
        screen.showDialog(2);
        assertEquals("Bell", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void ringtoneAsksToWriteSettingsThenForStorageThenSetsIt() throws Exception {
        open(null);
        // With writing settings refused, group 1 on row 0 first shows the write-settings request,
        // and its positive button starts the system's write-settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));
        select(0, 1);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from that screen with the op allowed moves on to asking for storage;
        // granting it under request code 1 starts SetRingtoneService with the ringtone type and
        // the Bell item.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = ringtoneStart();
        assertNotNull(start);
        assertEquals(RingtoneManager.TYPE_RINGTONE, start.getIntExtra(ScreenHost.PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Bell", ((AudioItem) start.getParcelableExtra(ScreenHost.PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutTelephonyOrStorage() throws Exception {
        open(null);
        // Storage is granted, so only the stream, telephony and storage-state checks below can
        // refuse.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 on the live stream shows a toast saying it can't be the alarm sound.
        select(3, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // The ringtone item is taken while the device has telephony; once the phone type is none
        // the menu stops offering it, and selecting the kept item shows the no-telephony message.
        MenuItem ringtone = contextItem(0, 1);
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With external storage removed, group 2 on row 0 is refused with the no-storage
        // notification message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 2);
        assertEquals("Unable to set the notification sound: there is no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackAndWhatIsPlaying() throws Exception {
        open(null);
        // Group 4 shares a row's title and uri; the share menu item shares what is playing, here
        // row 3's live stream.
        select(2, 4);
        assertEquals("Listening to Remote track " + REMOTE, sharedText());
        play(3);
        menu(R.id.share);
        String text = sharedText();
        assertTrue(text, text.startsWith("Listening to ") && text.endsWith(" http://127.0.0.1:8765/live.wav"));
    }

    @Test
    public void cacheGroupsAreOfferedWhereTheyAct() throws Exception {
        open(null);
        // The remote row offers all these cache groups; the live stream lacks 11, and the asset
        // row lacks 12, and lacks 16 until it plays.
        for (int group : new int[]{11, 12, 13, 14, 15, 18, 19}) {
            assertNotNull("group " + group, contextItem(2, group));
        }
        assertNull(contextItem(3, 11));
        assertNull(contextItem(0, 12));
        assertNull(contextItem(0, 16));

        select(0, 14);
        host.await(() -> audio().isPlaying());
        select(0, 16);
        host.await(() -> audio().isPaused());
        // Seeking to 1000 ms first shows that group 18 puts the position back to 0.
        audio().seekTo(1000);
        select(0, 18);
        assertEquals(0, audio().getCurrentPosition());
        select(0, 17);
        host.await(() -> audio().isStopped());
    }

    @Test
    public void downloadCachesTheRemoteFileAndDeleteRemovesIt() throws Exception {
        open(null);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 downloads the file into the cache; group 19 then deletes it, and the file must
        // be gone from disk too.
        select(2, 12);
        host.await(() -> cache.isCached(REMOTE));
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.exists());
        select(2, 19);
        host.await(() -> !cache.isCached(REMOTE));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        open(null);
        // Group 11 caches the file and plays it, while the current item keeps the remote uri.
        select(2, 11);
        host.await(() -> audio().isPlaying());
        assertEquals(REMOTE, audio().getCurrentItem().uri);
        assertTrue(host.service(AudioCacheService.class).isCached(REMOTE));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        open(null);
        // The download is asked for without pumping, so it is still queued when group 13 cancels
        // it; the entry ends CANCELLED and not cached.
        screen.onContextItemSelected(contextItem(2, 12));
        select(2, 13);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(REMOTE).status);
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void syncTaskUncachesAFileThatIsGone() throws Exception {
        open(null);
        AudioCacheService cache = host.service(AudioCacheService.class);
        select(2, 12);
        host.await(() -> cache.isCached(REMOTE));
        // Deleting the file outside the cache and then restarting the screen runs a sync that
        // notices the missing file and uncaches it.
        assertTrue(new File(cache.getFilePath(REMOTE)).delete());
        controller.pause().stop().restart().resume();
        host.await(() -> !cache.isCached(REMOTE));
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void goToCurrentTrackScrollsToItAndToastsOnlyWithoutOne() throws Exception {
        open(null);
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        play(3);
        // Scrolling to row 0 pushes row 3 off screen at 360dp, so going to the current track must
        // bring it fully into view, with no toast.
        row(0);
        assertTrue(screen.layoutManager.findLastVisibleItemPosition() < 3);
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        layOut();
        assertEquals(3, screen.layoutManager.findLastCompletelyVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlsTakeTheToolbarsColourAndUpLeadsToTheStartScreen() throws Exception {
        open(null);
        assertNotNull(screen.findViewById(R.id.contentAdLayout));
        // The volume keys act on the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        View controls = screen.findViewById(R.id.music_controls);
        // The controls' background must take the toolbar's colour; the test waits for it rather
        // than reading it right after opening.
        host.await(() -> ((ColorDrawable) controls.getBackground()).getColor() == 0xFF1060C0);
        // Up (android.R.id.home) starts the start screen, Activity000.
        menu(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
