/*
 * Robolectric tests drive the Audio612287 screen through ScreenHost, which opens the activity with
 * optional extras, pumps pending work, waits on conditions and hands out the bound AudioService
 * and AudioCacheService. The helpers find a row by scrolling the RecyclerView to it first. They
 * pick a context-menu item by its group and select it, then pump, so that work started by a
 * selection has finished before a test asserts. The tests cover loading and expanding the
 * playlist, the player controls, modes kept across recreation, track info dialogs, the permission
 * steps for ringtone, notification and alarm sounds, sharing, caching and the screen's
 * surroundings. Each test builds its own host in setUp and closes it in tearDown.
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
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Screen Audio612287, opened from the start screen as the app does: its playlist holds a feed, so
 * it is expanded through Audio612287_PlaylistManager, or loaded from the file that the manager
 * saved. Its rows: 0 and 1 assets, 2 the remote file, 3 the live stream, 4 and 5 the feed's.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio612287Test {

    static final String SCREEN = "Audio612287";
    /**
     * The URI of row 2. Tests match it against the service's current item, the cache's keys and
     * the data source given to the metadata retriever.
     */
    static final String REMOTE = "http://127.0.0.1:8765/remote.wav";

    ScreenHost host;
    /**
     * Reassigned by open and after recreate, so the helpers read the live activity instead of a
     * destroyed one.
     */
    ActivityController<Audio612287> controller;
    Audio612287 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    void open(Bundle extras) throws Exception {
        // Extras may be null. A test that destroys the controller calls this again to get a fresh
        // instance of the screen.
        controller = host.open(SCREEN, extras);
        screen = controller.get();
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    LinearLayoutManager layout() {
        // The cast assumes the screen gives its list a LinearLayoutManager; the position queries
        // used by the tests depend on it.
        return (LinearLayoutManager) list().getLayoutManager();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row at the position, scrolled into view. */
    View row(int position) {
        // findViewHolderForAdapterPosition finds only rows that are laid out, so the list scrolls
        // first and the looper idles so layout runs before the lookup.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    /** The groups of the row's context menu, as the adapter has the screen fill it. */
    List<Integer> contextGroups(int position) {
        return ScreenHost.groups(ScreenHost.contextMenu(row(position)));
    }

    /** The row's context-menu item of the group; fails if the menu doesn't offer it. */
    MenuItem contextItem(int position, int group) {
        // Missing groups throw an AssertionError instead of returning null, so the failure names
        // the group instead of failing later with a NullPointerException.
        MenuItem item = ScreenHost.item(ScreenHost.contextMenu(row(position)), group);
        if (item == null) {
            throw new AssertionError("group " + group + " not offered");
        }
        return item;
    }

    void select(int position, int group) throws Exception {
        screen.onContextItemSelected(contextItem(position, group));
        // Pumping after selecting lets the work started by the menu item finish before the caller
        // asserts.
        host.pump();
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for the track info dialog that follows the wait dialog. */
    Dialog trackInfo(int position) throws Exception {
        // Group 6 asks for track info. A ProgressDialog comes first while the lookup runs, so the
        // helper waits until the latest dialog is an AlertDialog.
        select(position, 6);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** The last part of the manager's broadcasts' actions, in order. */
    List<String> managerResults() {
        // The list is filled as broadcasts arrive, so callers register before the action whose
        // broadcasts they want to see and read the list afterwards.
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio612287_PlaylistManager.ACTION_BROADCAST_PREFIX + result);
        }
        // An intent that carries categories matches a filter only if the filter lists each of
        // them, so the default category is added to the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so that an action of the prefix followed by
                // PLAYLIST_SAVED is recorded as PLAYLIST_SAVED.
                results.add(intent.getAction().substring(Audio612287_PlaylistManager.ACTION_BROADCAST_PREFIX.length()));
            }
        }, filter);
        return results;
    }

    void play(int position) throws Exception {
        row(position).performClick();
        host.pump();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.pump();
    }

    @Test
    public void opensExpandedThenFromItsSavedFileAtTheListPositionItHad() throws Exception {
        // Registered before the first open so that the broadcasts sent while the screen starts are
        // caught.
        List<String> results = managerResults();
        open(null);
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Low tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // With no saved file the manager reports nothing loaded, then expands the feed into six
        // rows and saves the result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results);
        // Scrolling to the last row moves the first fully visible row past 0, which gives the
        // position check after reopening something to compare.
        list().scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        int first = layout().findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // Full teardown, so the next open builds a new activity that has to recover both the
        // playlist and the scroll position.
        controller.pause().stop().destroy();
        results.clear();

        open(null);
        // The second open reads the saved file and does not expand the feed again.
        assertTrue(results.contains("PLAYLIST_LOADED"));
        assertFalse(results.contains("PLAYLIST_EXPANDED"));
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(first, layout().findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerRunningMeanwhile() throws Exception {
        open(null);
        // Registered after opening, so only the broadcasts caused by the refresh are counted.
        List<String> results = managerResults();
        MenuItem refresh = option(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows its action view as a spinner while the expansion is pending and
        // collapses it once pumping completes.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results);
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() throws Exception {
        open(null);
        play(1);
        assertEquals("High tone", text(R.id.track_title));
        // The total is formatted as minutes and seconds, so TRACK_MILLIS must lie between 3000 and
        // 3999 for it to read 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Advancing the main looper's clock by one second moves the elapsed time shown from 0:00
        // to 0:01.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnceBound() throws Exception {
        Bundle extras = new Bundle();
        // The extra names row 2, the remote file. The screen plays it once it is bound to the
        // service, without a tap.
        extras.putInt("AutoPlayTrack", 2);
        open(extras);
        assertTrue(audio().isPlaying());
        assertEquals(REMOTE, audio().getCurrentItem().uri);
        assertEquals("Remote tone", text(R.id.track_title));
    }

    @Test
    public void controlsPauseBlinkStepSeekAndStop() throws Exception {
        open(null);
        play(0);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks on a 500 ms cycle: hidden after the first
        // half-second and shown again after the second.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        // From row 0, next moves to row 1 and prev returns to row 0, with the title following each
        // step.
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as the screen would see it on
        // a drag to 2000 ms. The service position divided by 1000 is then 2.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertEquals(2, audio().getCurrentPosition() / 1000);

        screen.onOptionsItemSelected(option(R.id.stop));
        host.pump();
        assertTrue(audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhenAnotherPlaylistPlays() throws Exception {
        open(null);
        // With another playlist in the service, prev and next only move which of this screen's
        // rows is activated and start nothing playing.
        audio().setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(audio().isPlaying());
    }

    @Test
    public void shuffleAndRepeatToastTheirModesWhichAreKept() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Changing the repeat mode leaves shuffle on; the options menu then replaces ONE_TRACK
        // with ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        screen.onOptionsItemSelected(option(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        controller.pause().stop().destroy();

        open(null);
        // The new instance finds both modes on the service's playlist after the first instance was
        // destroyed.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        // onPrepareOptionsMenu is called here explicitly, so that the checked states are set from
        // the kept modes before they are read.
        screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() throws Exception {
        open(null);
        // Before anything has played, going to the current track only shows a toast.
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // Row 5 has to be laid out before it can be clicked. Scrolling back to the top afterwards
        // takes it out of full view, so that the jump can be seen.
        list().scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        play(5);
        list().scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout().findLastCompletelyVisibleItemPosition() < 5);
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        shadowOf(Looper.getMainLooper()).idle();
        // The jump scrolls just far enough for row 5 to be the last fully visible row. The toast
        // count of one shows that no second toast was raised.
        assertEquals(5, layout().findLastCompletelyVisibleItemPosition());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void trackInfoShowsTheStreamsFiguresAndComesBackAfterRotation() throws Exception {
        open(null);
        // A direct selection shows the ProgressDialog at once, before the lookup ends.
        screen.onContextItemSelected(contextItem(3, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = trackInfo(3);
        // The title joins the track's title and the stream's current song with a blank line
        // between them.
        String title = "Live stream\n\nStand-in Song";
        assertEquals(title, dialogText(info, R.id.title_text));
        // The listener counts, peak, limit and bitrate come from the stream's status, one figure
        // per line.
        assertEquals("The stream is online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMost listeners allowed: 100\nBitrate: 128 kbit/s",
                dialogText(info, R.id.shoutcast_text));

        // The activity is recreated and pumped, so the dialog that follows has to be built anew
        // from state that outlived the old instance.
        controller.recreate();
        screen = controller.get();
        host.pump();
        // Android shows the managed dialog again (Robolectric's showDialog keeps none to restore).
        screen.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        // A new Dialog object carrying the same title shows the info was rebuilt, not reused from
        // the destroyed instance.
        assertTrue(again != info);
        assertEquals(title, dialogText(again, R.id.title_text));
    }

    @Test
    public void anAssetsTrackInfoLookedUpAcrossARotationIsShownBeforeThePlaylistIsBack() throws Exception {
        open(null);
        // The host selects the item and recreates the activity while the lookup is still running,
        // then returns the new activity for the rest of the test.
        screen = host.rotateDuringLookup(controller, contextItem(0, 6));
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The asset's title is shown even though the recreated screen has not reloaded its
        // playlist yet.
        assertEquals("Low tone", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoShowsARemoteFilesTags() throws Exception {
        open(null);
        // Metadata is registered for the remote URI with empty headers, which is the data source
        // the retriever will be given. Only the artist is set, so the album view stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        Dialog info = trackInfo(2);
        assertEquals("Remote tone", dialogText(info, R.id.title_text));
        assertEquals("Someone", dialogText(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTitleOnly() throws Exception {
        open(null);
        // Pointing the playlist's audio folder at a folder that does not exist stops the asset
        // from opening. The title and description still come from the playlist entry, while the
        // artist view stays hidden.
        audio().getPlaylist().audioFolder = "missing";
        Dialog info = trackInfo(1);
        assertEquals("High tone", dialogText(info, R.id.title_text));
        assertEquals("A tone at 660 Hz.", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoWithNoTrackToLookUpSaysItIsUnable() throws Exception {
        open(null);
        // Dialog 3 requested with no track chosen produces a toast instead of a dialog.
        screen.showDialog(3);
        host.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRingtoneAsksToWriteSettingsThenForStorageThenIsSet() throws Exception {
        open(null);
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // Write-settings access is denied, so group 1, the ringtone, first shows a dialog whose
        // positive button sends the user to the system settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with access now allowed moves on to a request for external
        // storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // Once storage is granted, the screen starts SetRingtoneService with the ringtone type,
        // the row's item and the playlist's audio folder.
        Intent set = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(ScreenHost.PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("tone1.wav", ((AudioItem) set.getParcelableExtra(ScreenHost.PREFIX + "SetRingtoneService.AUDIO_ITEM")).uri);
        // The folder is the screen name followed by the playlist's own folder name.
        assertEquals("Audio612287/playlist_1053564_894708_612287", set.getStringExtra(ScreenHost.PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void settingsLeftUnwritableAskNothingMore() throws Exception {
        open(null);
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back from settings cancelled, with access still denied, ends the flow: there is
        // no storage request and no service is started.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() throws Exception {
        open(null);
        // Write settings are not denied here, so group 3, the alarm sound, asks for storage at
        // once. Denying it starts no service.
        select(0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void soundsRefuseALiveStreamARingtoneWithoutTelephonyAndNoStorage() throws Exception {
        open(null);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2, the notification sound, refuses the live stream row with a toast even though
        // storage is granted.
        screen.onContextItemSelected(contextItem(3, 2));
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // The item is taken while the device still has telephony. After the phone type is set to
        // none, the menu drops group 1, yet selecting the old item still produces the refusal
        // toast.
        MenuItem ringtone = contextItem(0, 1);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextGroups(0).contains(1));
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no telephony, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());

        // With external storage removed, the alarm sound is refused before anything is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(contextItem(0, 3));
        assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open(null);
        // Group 4 shares the row's title as plain text.
        select(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));

        play(2);
        // The toolbar share adds the URI of the playing remote track after its title.
        screen.onOptionsItemSelected(option(R.id.share));
        assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheGroupsAreOfferedWhereTheyActDownloadAndDelete() throws Exception {
        open(null);
        // The full list of groups for the remote row, in menu order. The live stream row is not
        // offered group 12, the download.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 14, 18, 19), contextGroups(2));
        assertFalse(contextGroups(3).contains(12));
        select(2, 12);
        // Group 12 downloads in the background, so the test waits until the cache reports the item
        // before checking its DOWNLOADED state.
        host.await(() -> cache().isCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(REMOTE).status);

        // Group 19 deletes the cached copy; the wait ends when the URI is no longer cached.
        select(2, 19);
        host.await(() -> !cache().isCached(REMOTE));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsCached() throws Exception {
        open(null);
        // Group 11 downloads first and plays the track once the download has been cached.
        select(2, 11);
        host.await(() -> audio().isPlaying());
        assertTrue(cache().isCached(REMOTE));
        assertEquals(REMOTE, audio().getCurrentItem().uri);
    }

    @Test
    public void playerGroupsPauseResumeGoToStartAndStopTheTrack() throws Exception {
        open(null);
        play(0);
        // Once row 0 plays, menu positions 6 to 9 hold groups 14, 16, 17 and 18.
        assertEquals(Arrays.asList(14, 16, 17, 18), contextGroups(0).subList(6, 10));
        select(0, 16);
        assertTrue(audio().isPaused());
        // After pausing with group 16, group 15 resumes play.
        select(0, 15);
        assertTrue(audio().isPlaying());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // After one second has played, group 18 moves the position back to 0.
        select(0, 18);
        assertEquals(0, audio().getCurrentPosition() / 1000);
        select(0, 17);
        assertTrue(audio().isStopped());
    }

    @Test
    public void theCacheSyncSetsARowLeftPlayingBackToStoppedWhenTheScreenReturns() throws Exception {
        open(null);
        // Marking the remote item PLAYING and then stopping and restarting the activity runs the
        // cache sync as the screen returns.
        cache().setStatus(REMOTE, CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        controller.restart().start().resume();
        host.await(() -> cache().getItem(REMOTE).status == CacheItem.CacheState.STOPPED);
        // The row's status text follows the cache, so it is awaited separately after the item's
        // state changes.
        host.await(() -> "Stopped".equals(((TextView) row(2).findViewById(R.id.row_cache_status)).getText().toString()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aroundTheListVolumeKeysControlsColourAndUp() throws Exception {
        open(null);
        // While this screen is in front, the volume keys act on the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        final View controls = screen.findViewById(R.id.music_controls);
        // The colour is set asynchronously, so the test waits for the toolbar controls' background
        // to reach it.
        host.await(() -> ((ColorDrawable) controls.getBackground()).getColor() == 0xFF1060C0);
        // The home item starts Activity000, the start screen, as the way up.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
