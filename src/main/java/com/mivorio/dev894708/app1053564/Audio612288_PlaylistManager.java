/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. Every status change goes through
 * setStatus, which stores it in SharedPreferences so that other components can poll it with
 * readStatus and the isLoading, isExpanding and isSaving helpers. A load reads a saved playlist
 * and rejects it when it is older than a maximum age. An expand rebuilds the static current
 * playlist from four string-array resources and can end in a save. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
 */
package com.mivorio.dev894708.app1053564;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612288_PlaylistManager extends IntentService {
    /**
     * Action strings that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts, all sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.ERROR";
    /**
     * Used as the SharedPreferences file name, and with a trailing dot as the prefix returned by
     * getPackagePrefix.
     */
    public static final String SHARED_PREF_KEY = "com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager";

    public static final String EXTRA_STATUS = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent
     * the load defaults to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each of these four extras names a string array resource; the four arrays are handed together
     * to PlaylistBuilder.addTracks.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not empty. A missing filename still reaches
     * savePlaylist, which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Last status this instance wrote; broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    // Set once a manager of this process writes the status: a running status that none wrote
    // was left by a process that died, and is not trusted.
    private static volatile boolean statusWrittenHere;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is never cleared, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE work on whatever LOAD,
     * EXPAND or setCurrentPlaylist last stored here.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and save, so onStartCommand and onDestroy can mark whichever loader is
     * current as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio612288_PlaylistManager() {
        super("Audio612288_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which means the saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio612288_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The time is
     * taken before the read, so age is measured from the start of the request: with a timestamp of
     * 1000, a now of 5000 and a maxAge of 3000, the age is 4000 and the result is STALE. A
     * negative age means the saved timestamp lies in the future.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (null != playlistIo) {
            try {
                long now = System.currentTimeMillis();
                playlistIo.read(this, filename);
                // On cancel or failure no status is set here, so it stays LOADING and the caller
                // decides what to report.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long age = now - playlistIo.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Either the clock has changed or the saved playlist is too old.
                        setStatus(CacheState.STALE);
                    } else {
                        playlist = playlistIo.createPlaylist(this);
                        setStatus(CacheState.FRESH);
                        // AudioService hears about the playlist before onHandleIntent broadcasts
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static CacheState readStatus(ContextWrapper ctx) {
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        if (null != sp && sp.contains(PREF_STATUS)) {
            // The stored text must match a CacheState constant name. Renaming a constant makes
            // valueOf throw for values already saved.
            status = CacheState.valueOf(sp.getString(PREF_STATUS, CacheState.UNKNOWN.name()));
        }
        // For example, if the stored value is LOADING but no manager in this process has written a
        // status, a process died mid-task and UNKNOWN is returned instead.
        if (!statusWrittenHere && (status == CacheState.LOADING || status == CacheState.EXPANDING || status == CacheState.SAVING)) {
            status = CacheState.UNKNOWN;
        }
        return status;
    }
    public static String getPackagePrefix() {
        return SHARED_PREF_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The only path that returns early is a successful write, which ends with SAVED and
     * BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty filename or an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(CacheState.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (null == playlistIo) {
                return;
            }
            try {
                playlistIo.write(this, filename);
                setStatus(CacheState.SAVED);
                // Broadcast the completion OK.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(CacheState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new value is stored before any broadcast that follows
     * it, and a receiver that calls readStatus sees it.
     */
    private void setStatus(CacheState statusUpdate) {
        status = statusUpdate;
        statusWrittenHere = true;
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, statusUpdate.name());
                editor.commit();
            }
        }
    }
    /**
     * Must be called after setStatus, because EXTRA_STATUS carries the current status and that is
     * how receivers tell the error kinds apart. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the ERROR!
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Any status read back from a process that died is reported as UNKNOWN by readStatus, so this
     * gives false for it.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == CacheState.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper ctx) {
        CacheState status = readStatus(ctx);
        return CacheState.LOADING == status || CacheState.EXPANDING == status;
    }

    /**
     * EXPANDING also counts, as an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper ctx) {
        CacheState status = readStatus(ctx);
        return CacheState.SAVING == status || CacheState.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled, unless the status is SAVING, in
        // which case a save under way is left alone.
        if (status != CacheState.SAVING && null != playlistIo && (playlistIo.isRunning() || playlistIo.isPending())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoading reports true for the whole request, including the
                // empty-filename error path.
                setStatus(CacheState.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Cancellation is checked after the load finishes and takes precedence over a
                    // loaded playlist. It can come from the cancelled flag, the loader or an
                    // expander left from an earlier request.
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    if (cancelled
                            || (null != playlistIo && playlistIo.isCancelled())
                            || (null != expander && expander.isCancelled())
                            ) {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != loaded) {
                            // Notify people about the playlist being good to go.
                            if (null != loaded) {
                                Intent bi = new Intent();
                                bi.setAction(BROADCAST_PLAYLIST_LOADED);
                                bi.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = loaded;
                                bi.putExtra(EXTRA_FILENAME, filename);
                                bi.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                broadcastManager.sendBroadcast(bi);
                            }
                        } else {
                            // Broadcast that no playlist was loaded.
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the loader failed without throwing.
                            bi.putExtra(EXTRA_STATUS, status.name());
                            bi.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bi);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(CacheState.EXPANDING);

                // Takes a snapshot of the static playlist, so an expand needs a prior load or
                // setCurrentPlaylist.
                Playlist unexpanded = currentPlaylist;
                if (null == unexpanded) {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                final String origId = unexpanded.id;

                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, with a missing filename and the flag set to true this is true,
                // because "".equals(null) is false.
                boolean saveAfter = !("".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Cancellation is checked once before building and again afterwards through the
                // builder's own flag.
                if (cancelled) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    // Broadcast the CANCELLED_EXPANDING!
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (null != unexpanded) { // same as currentPlaylist
                    Resources res = getResources();
                    if (null != res) {
                        // The builder reuses the id and title, and the metadata below is copied
                        // from the unexpanded playlist. Only the track list comes from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.title);
                        if (null != expander) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descrsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            expander.album = unexpanded.album;
                            expander.author = unexpanded.author;
                            expander.imageUrl = unexpanded.imageUrl;
                            expander.assetPath = unexpanded.audioFolder;
                            expander.genre = unexpanded.genre;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancelled builder wins, even if build returned a playlist.
                if (null != expander && expander.isCancelled()) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    // Broadcast the CANCELLED_EXPANDING!
                    broadcastError(null, origId);
                } else if (null != expanded) {
                    setStatus(CacheState.EXPANDED);
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    // Notify people about the playlist being good to go.
                    if (null != expanded) {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(bi);
                    }

                    // When this runs, the status moves from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expanded, saveFilename);
                    }
                } else {
                    // Reached when getResources returned null or when build produced no playlist.
                    setStatus(CacheState.ERROR_EXPANDING);
                    // Broadcast the ERROR!
                    broadcastError(null, origId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(CacheState.SAVING);
                // A null current playlist or a missing filename yields ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents one at a time, so a cancel has to act here, right
        // away, rather than wait behind the running task. The cancel intent is still passed to
        // super and queued, and onHandleIntent does nothing with it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // stop processing!
            cancelled = true;
            if (null != playlistIo) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
