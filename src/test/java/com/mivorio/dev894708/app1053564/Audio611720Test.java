/*
 * Tests the screen Audio611720 under Robolectric, opened through a ScreenHost that runs its
 * services and records every intent the screen starts in host.started. Each test opens the screen
 * with host.open and keeps the ActivityController so it can drive the lifecycle, then uses
 * host.pump or host.await to let queued work finish before asserting. managerActions filters the
 * recorded intents down to those sent to Audio611720_PlaylistManager, and rowTitles reads the
 * adapter's data. item and select scroll a row into view and lay out the window before asking
 * ScreenHost for the row's context menu.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * What Audio611720 does on its own, on top of Audio612286 (whose jobs Audio612286Test covers): its
 * title, rows and feed playlist, loaded, expanded and saved through its own manager, its cache
 * file, and its track info helpers. Opened from the start screen, with its services running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio611720Test {
    private static final String MEDIA = "http://127.0.0.1:8765/";
    /**
     * Cut from the front of each manager action by length, so an action ending in ".action.LOAD"
     * after this prefix is reported as "action.LOAD"; substring does not check that the prefix
     * matches.
     */
    private static final String MANAGER = "com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.";
    /** Its tracks, the feed's two episodes in the feed's place. */
    private static final List<String> TITLES = Arrays.asList("Drum", "Whistle", "Remote tune", "Live radio",
            "Episode 1", "Episode 2");

    /**
     * A fresh host for each test, closed in tearDown, so recorded intents and services do not
     * carry over between tests.
     */
    private ScreenHost host;
    private ActivityController<Audio611720> controller;
    private Audio611720 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open() throws Exception {
        // Null extras: the screen is opened as the start screen opens it, with nothing extra in
        // the launching intent.
        controller = host.open("Audio611720", null);
        screen = controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The actions of the intents started to its manager, without their prefix. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.started) {
            if (intent.getComponent().getClassName().equals(Audio611720_PlaylistManager.class.getName())) {
                actions.add(intent.getAction().substring(MANAGER.length()));
            }
            // Checked on every recorded intent, so any test that calls managerActions fails if the
            // screen ever sends to the other screen's manager.
            assertFalse(intent.getComponent().getClassName().equals(Audio612286_PlaylistManager.class.getName()));
        }
        return actions;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // Reads titles from the adapter's items rather than from row views, so it works for rows
        // that are not laid out or are scrolled off.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void opensWithItsTitleAndItsFeedExpandedAndSavedThroughItsManager() throws Exception {
        open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Audio 611720", toolbar.getTitle().toString());

        // Order matters: a first open must load and then expand the feed, with nothing else sent
        // to the manager.
        assertEquals(Arrays.asList("action.LOAD", "action.EXPAND"), managerActions());
        assertEquals(CacheState.SAVED, Audio611720_PlaylistManager.getStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio611720_playlist.json").exists());
        assertEquals(TITLES, rowTitles());
        // Reflection reads the adapter's private row layout id to prove it uses this screen's own
        // row layout.
        Field layout = PlaylistAdapter.class.getDeclaredField("rowLayoutId");
        layout.setAccessible(true);
        assertEquals(R.layout.audio_list_row_audio611720, layout.getInt(list().getAdapter()));
        // Without a layout pass the RecyclerView has bound no rows and
        // findViewHolderForAdapterPosition returns null.
        layoutList();
        assertEquals("Drum", ((TextView) list().findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.row_title)).getText().toString());

        // Its cache file, and its assets from its own folder.
        boolean cacheFile = false;
        // Any recorded intent carrying the filename extra counts; the |= keeps the flag true once
        // one is found.
        for (Intent intent : host.started) {
            cacheFile |= "Audio611720_cache.dat".equals(intent.getStringExtra(ScreenHost.PREFIX + "extra.FILENAME"));
        }
        assertTrue(cacheFile);
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click only hands the track on; pumping lets the service start playback before
        // isPlaying is checked.
        host.pump();
        assertTrue(service().isPlaying());
        assertEquals(Audio611720.class.getName(), service().getPlaylist().id);
        assertEquals("Audio611720/playlist_1053564_894708_611720", service().getPlaylist().audioFolder);
    }

    @Test
    public void reopenedAndRestartedItLoadsItsSavedPlaylistThroughItsManager() throws Exception {
        open();
        controller.pause().stop().destroy();
        // Cleared after the destroy, so only intents from the second open are compared.
        host.started.clear();
        open();
        // A reopen sends no EXPAND: the saved playlist is loaded between two saves instead of the
        // feed being fetched again.
        assertEquals(Arrays.asList("action.SAVE", "action.LOAD", "action.SAVE"), managerActions());
        assertEquals(TITLES, rowTitles());

        controller.pause().stop();
        host.pump();
        // Cleared after pumping the stop, so only the restart's intents are counted: one LOAD then
        // one SAVE.
        host.started.clear();
        controller.restart().resume();
        host.pump();
        assertEquals(Arrays.asList("action.LOAD", "action.SAVE"), managerActions());
        assertEquals(TITLES, rowTitles());
    }

    @Test
    public void refreshExpandsItAgainWithTheSpinnerOnTheRefreshItem() throws Exception {
        open();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        host.started.clear();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Checked before pumping: the refresh item's action view is expanded as soon as the click
        // is handled and collapses only once the expand work has run.
        assertTrue(refresh.isActionViewExpanded());

        host.pump();
        assertEquals(Arrays.asList("action.EXPAND"), managerActions());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, rowTitles());
    }

    @Test
    public void downloadAndPlayHandsTheServiceItsManagersLoadIntent() throws Exception {
        open();
        // The service's playlist is cleared first, so its id afterwards proves the selection
        // handed it this screen's playlist.
        service().setPlaylist(null);
        host.started.clear();
        select(2, 11);
        host.await(() -> service().isPlaying());
        assertEquals(MEDIA + "remote.wav", service().getCurrentItem().uri);
        assertEquals(Audio611720.class.getName(), service().getPlaylist().id);
        assertEquals("action.LOAD", managerActions().get(0));
    }

    private void layoutList() {
        View root = screen.getWindow().getDecorView();
        // Measures the decor view at exactly its current size, so a later layout call binds the
        // rows now in view.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    /** The group's item in the row's context menu, as a long press fills it. */
    private MenuItem item(int position, int group) {
        // Scrolling and then laying out makes sure the row has a bound view holder before its
        // context menu is filled.
        list().scrollToPosition(position);
        layoutList();
        MenuItem item = ScreenHost.item(ScreenHost.contextMenu(list().findViewHolderForAdapterPosition(position).itemView), group);
        assertNotNull("group " + group + " offered", item);
        return item;
    }

    /** Selects the group in the row's context menu. */
    private void select(int position, int group) throws Exception {
        screen.onContextItemSelected(item(position, group));
        host.pump();
    }

    private Dialog awaitDialog(String title) throws Exception {
        // A dialog without a title_text view, such as a progress dialog shown while looking up,
        // keeps the wait going.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a view that is not VISIBLE, so assertNull on a field means the dialog
        // hid it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAFilesTagsAndTheLiveStreamsFigures() throws Exception {
        // Registered before open, keyed by the remote URL with an empty header map, so the
        // retriever returns this artist when the screen looks that URL up.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(MEDIA + "remote.wav", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        open();
        select(2, 6);
        Dialog dialog = awaitDialog("Remote tune");
        assertEquals("Remote Band", text(dialog, R.id.artist_text));
        assertEquals("A file from the media server", text(dialog, R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it: let it make a new one.
        screen.removeDialog(2);
        select(3, 6);
        // The live stream's title is followed by a blank line and the stream's current song.
        dialog = awaitDialog("Live radio\n\nStand-in Song");
        assertEquals("The stream is online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMost listeners allowed: 100\n"
                + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsTheTitleOnlyOrSaysThereIsNothingToLookUp() throws Exception {
        open();
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).uri = "gone.wav";
        select(1, 6);
        Dialog dialog = awaitDialog("Whistle");
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short whistle, played from the app", text(dialog, R.id.description_text));

        // Showing dialog 3 directly gives a toast instead of a dialog.
        screen.showDialog(3);
        host.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetsTrackInfoLookedUpAcrossARotationIsShownBeforeThePlaylistIsBack() throws Exception {
        open();
        // rotateDuringLookup hands back the recreated activity, so screen must be replaced before
        // waiting for the dialog.
        screen = host.rotateDuringLookup(controller, item(0, 6));
        awaitDialog("Drum");
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneLosesItsFlagOnceThePlaylistHasLoaded() throws Exception {
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String remote = MEDIA + "remote.wav";
        // The test then waits until the remote file is cached before destroying the screen.
        select(2, 12);
        host.await(() -> cache.isCached(remote));
        controller.pause().stop().destroy();
        // The cached file is deleted while the screen is gone, so the cache still flags the track
        // as cached when the screen reopens.
        assertTrue(new File(cache.getFilePath(remote)).delete());
        open();
        // Only once the reopened screen has loaded its playlist does the flag drop.
        host.await(() -> !cache.isCached(remote));
    }
}
