/*
 * Tests the screen Audio612286 under Robolectric in a short 320dp-by-320dp window, opened through
 * ScreenHost with its services running. Each test opens it with optional launch extras, drives it
 * by tapping views, clicking option items or selecting context menu groups on a row, and then
 * pumps the host so service replies arrive before it asserts. run advances the main looper's clock
 * for timed work such as playback progress and the blinking elapsed time. Intents the screen
 * starts are recorded in host.started, and last picks the most recent one sent to a given service.
 * Dialogs are awaited until a titled one shows, and text reports hidden fields as null.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

/**
 * The screen as the start screen opens it, with its services running (ScreenHost). The window is
 * short, so that the list scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp")
public class Audio612286Test {
    private static final String MEDIA = "http://127.0.0.1:8765/";

    private ScreenHost host;
    private ActivityController<Audio612286> controller;
    private Audio612286 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Audio612286 open(Bundle extras) throws Exception {
        // The extras reach the screen's launching intent; the auto-play test passes AutoPlayTrack
        // this way.
        controller = host.open("Audio612286", extras);
        // Keeps the screen field in step with the controller and returns it for convenience.
        return screen = controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** Lets the looper's clock run, e.g. while a track plays. */
    private void run(int millis) throws Exception {
        // Moves the main looper's clock forward by millis and runs tasks that fall due; run(0)
        // only runs what is already due, then the host pump delivers service replies.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.pump();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        // performClick runs the listener at once; the pump lets the service act on it.
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void option(int id) throws Exception {
        // clickMenuItem reports whether the screen handled the item, so an option the screen
        // ignores fails the test.
        assertTrue(shadowOf(screen).clickMenuItem(id));
        host.pump();
    }

    /** The context menu of the row, as a long press fills it. */
    private Menu contextMenu(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        // Layout is needed after scrolling or the row has no view holder to long-press.
        layout();
        return ScreenHost.contextMenu(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static MenuItem group(Menu menu, int group) {
        // Returns null when the menu has no item in that group, which tests use to prove an option
        // is not offered.
        return ScreenHost.item(menu, group);
    }

    private void select(int position, int group) throws Exception {
        MenuItem item = group(contextMenu(position), group);
        // Fails with the group number when the row's menu does not offer it.
        assertNotNull("group " + group + " offered", item);
        screen.onContextItemSelected(item);
        host.pump();
    }

    private void layout() {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    private int firstVisible() {
        // Laying out first makes the reported position reflect any pending scroll.
        layout();
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void opensWithItsTracksAndComesBackToItsListPosition() throws Exception {
        open(null);
        // Four tracks in this playlist.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Bell", ((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title)).getText());
        list().scrollToPosition(3);
        // The short window means scrolling to the fourth row moves the first visible row past
        // zero; that position must come back after the screen is destroyed and reopened.
        assertTrue(firstVisible() > 0);
        int position = firstVisible();
        controller.pause().stop().destroy();

        open(null);
        assertEquals(position, firstVisible());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open(null);
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.pump();
        // A second of looper time moves the elapsed time to 0:01; the total of 0:03 comes from the
        // track itself.
        run(1000);

        assertTrue(service().isPlaying());
        assertEquals("chime.wav", service().getCurrentItem().uri);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void autoPlayTrackOfTheLaunchingIntentPlaysOnceBound() throws Exception {
        Bundle extras = new Bundle();
        // Index 2 is the third row, so once the service is bound it plays remote.wav.
        extras.putInt("AutoPlayTrack", 2);
        open(extras);
        run(0);

        assertTrue(service().isPlaying());
        assertEquals(MEDIA + "remote.wav", service().getCurrentItem().uri);
    }

    @Test
    public void controlsPlayPauseStepStopAndSeek() throws Exception {
        open(null);
        tap(R.id.play);
        run(0);
        assertEquals("bell.wav", service().getCurrentItem().uri);
        // While playing, the play button is gone and pause is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        tap(R.id.pause);
        assertTrue(service().isPaused());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused the elapsed time blinks: hidden after 500 ms, visible again after another
        // 500 ms.
        run(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        run(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        tap(R.id.next);
        run(0);
        assertEquals("chime.wav", service().getCurrentItem().uri);
        tap(R.id.prev);
        run(0);
        assertEquals("bell.wav", service().getCurrentItem().uri);

        android.widget.SeekBar seekBar = (android.widget.SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag to 2000 ms, so the service's position is 2000 /
        // 1000 = 2 seconds and the label reads 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run(0);
        assertEquals(2, service().getCurrentPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        option(R.id.stop);
        assertTrue(service().isStopped());
        // Stopping brings the play button back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModesWhichAreKept() throws Exception {
        open(null);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each tap on the repeat indicator moves to the next mode: first the current track, then
        // all tracks.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // The options menu can set the mode directly, overriding the last indicator tap.
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        controller.pause().stop().destroy();

        open(null);
        run(0);
        // After the screen is destroyed and reopened the service and playlist still hold both
        // modes.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        Menu menu = optionsMenu();
        // Check marks are set in onPrepareOptionsMenu from the current modes, so it is called on a
        // fresh menu.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    private Menu optionsMenu() {
        // A MenuBuilder lets the test inflate the options menu itself and inspect its items
        // without the toolbar.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void aPlaylistWithoutFeedHasNothingToRefresh() throws Exception {
        open(null);
        // A playlist with no feed offers no refresh item, while sharing stays available.
        assertNull(optionsMenu().findItem(R.id.refresh));
        assertNotNull(optionsMenu().findItem(R.id.share));
    }

    private Dialog awaitDialog(String title) throws Exception {
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoWaitsThenShowsARemoteFilesTagsAgainAfterRotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(MEDIA + "remote.wav", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        open(null);
        screen.onContextItemSelected(group(contextMenu(2), 6));
        // Checked before any pump: while the lookup runs, a progress dialog is showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        Dialog dialog = awaitDialog("Remote tune");
        assertEquals("Remote Band", text(dialog, R.id.artist_text));
        // Only the artist was registered, so the album field is hidden.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("A file from the media server", text(dialog, R.id.description_text));

        // Robolectric's activities keep no managed dialogs: show it as the framework does.
        controller.recreate();
        screen = controller.get();
        // Dialog 2 on the recreated activity shows the tags looked up before the rotation.
        screen.showDialog(2);
        assertEquals("Remote Band", text(awaitDialog("Remote tune"), R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() throws Exception {
        open(null);
        select(3, 6);
        Dialog dialog = awaitDialog("Live radio\n\nStand-in Song");
        assertEquals("The stream is online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMost listeners allowed: 100\n"
                + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTitleOnly() throws Exception {
        open(null);
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).uri = "gone.wav";
        select(1, 6);
        Dialog dialog = awaitDialog("Chime");
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short chime, played from the app", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithNoTrackToLookUpSaysSo() throws Exception {
        open(null);
        screen.showDialog(3);
        host.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundAsksToWriteSettingsThenForStorageThenSetsIt() throws Exception {
        open(null);
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        // Writing settings is refused, so choosing group 2 on the first row asks first; its
        // positive button starts the system's write settings screen for a result.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Settings access is allowed before the result is delivered, so the screen moves on to ask
        // for storage.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting storage and pumping lets the screen start SetRingtoneService for the first row
        // as a notification sound.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.pump();

        Intent set = last(SetRingtoneService.class);
        // The service's extras are keyed by its class name followed by a dot.
        String extra = "com.mivorio.dev894708.app1053564.SetRingtoneService.";
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(extra + "RINGTONE_TYPE", -1));
        assertEquals("Audio612286/playlist_1053564_894708_612286", set.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals("bell.wav", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).uri);
    }

    @Test
    public void soundIsRefusedForALiveStreamWithoutTelephonyAndWithoutStorage() throws Exception {
        // Storage is granted up front so each refusal below comes from the stream or telephony
        // check, not from a permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        select(3, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony group 1 is not offered, so a menu item with that group is made by hand
        // to reach the refusal.
        assertNull(group(contextMenu(0), 1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no telephony, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 2);
        // With external storage removed the screen only toasts, and no SetRingtoneService intent
        // is recorded.
        assertEquals("Unable to set the notification sound: there is no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(last(SetRingtoneService.class));
    }

    private Intent last(Class<?> service) {
        Intent last = null;
        for (Intent intent : host.started) {
            // Intents with no component are skipped; later matches overwrite earlier ones, so the
            // last one wins, or null when none match.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                last = intent;
            }
        }
        return last;
    }

    private String shared() {
        // getNextStartedActivity takes the intent off the queue, so each call reads the next
        // share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open(null);
        select(2, 4);
        assertEquals("Listening to Remote tune " + MEDIA + "remote.wav", shared());
        option(R.id.share);
        // With nothing playing, the share names no track.
        assertEquals("Listening to Mivorio Audio", shared());

        // Once group 14 on the first row has run, sharing names the track now playing.
        select(0, 14);
        run(0);
        option(R.id.share);
        assertEquals("Listening to Bell", shared());
    }

    @Test
    public void cacheDownloadsPlaysResetsAndDeletesFromTheContextMenu() throws Exception {
        open(null);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String remote = MEDIA + "remote.wav";
        select(2, 12);
        // Group 12 caches the remote file; the test waits until the cache reports it and the file
        // exists.
        host.await(() -> cache.isCached(remote));
        File file = new File(cache.getFilePath(remote));
        assertTrue(file.exists());
        // Group 19 removes it from the cache and deletes the file.
        select(2, 19);
        host.await(() -> !cache.isCached(remote));
        assertFalse(file.exists());

        select(2, 11);
        host.await(() -> service().isPlaying());
        assertEquals(remote, service().getCurrentItem().uri);
        // Selecting group 11 plays the remote track without streaming, and group 16 is then
        // offered for that row.
        assertFalse(service().isStreaming());
        assertNotNull(group(contextMenu(2), 16));

        select(2, 16);
        // Group 16 pauses; group 15 is offered in its place while paused.
        assertTrue(service().isPaused());
        assertNotNull(group(contextMenu(2), 15));
        select(2, 18);
        // Group 18 puts the position back to 0, and group 17 stops the service.
        assertEquals(0, service().getCurrentPosition());
        select(2, 17);
        assertTrue(service().isStopped());
    }

    @Test
    public void cacheSyncMarksThePlayingRowWhenTheCacheConnects() throws Exception {
        open(null);
        select(3, 14);
        run(0);
        controller.pause().stop();
        // Restarting makes the screen connect to the cache again, which must then mark the live
        // track as streaming and show it on its row.
        controller.restart().resume();
        host.await(() -> host.service(AudioCacheService.class).getItem(MEDIA + "live.wav").status == CacheItem.CacheState.STREAMING);
        host.await(() -> "Streaming".equals(rowStatus(3)));
    }

    private String rowStatus(int position) {
        layout();
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(position);
        // Null when the row has no bound view holder, so the await keeps trying until it is laid
        // out.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.row_cache_status)).getText().toString();
    }

    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() throws Exception {
        open(null);
        option(R.id.goto_current_track);
        // With nothing played yet, going to the current track only toasts.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        select(3, 14);
        run(0);
        // Resetting the toasts lets assertNull prove the second request shows none.
        ShadowToast.reset();
        list().scrollToPosition(0);
        assertEquals(0, firstVisible());
        option(R.id.goto_current_track);
        // With the fourth row playing, the option scrolls the list away from the top.
        assertTrue(firstVisible() > 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aroundTheListBannerControlsColourUpAndVolumeKeys() throws Exception {
        open(null);
        // The banner container stays empty.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        // Volume keys on this screen change the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        option(android.R.id.home);
        // The home button starts Activity000.
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlsBarTakesTheToolbarsPaletteColour() throws Exception {
        open(null);
        View controls = screen.findViewById(R.id.music_controls);
        // The controls start with the primary colour; the wait ends once the palette colour has
        // replaced it.
        host.await(() -> ((ColorDrawable) controls.getBackground()).getColor() != screen.getResources().getColor(R.color.primary));
        assertEquals(0xFF1060C0, ((ColorDrawable) controls.getBackground()).getColor());
    }
}
