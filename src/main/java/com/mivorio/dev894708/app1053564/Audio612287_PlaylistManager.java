/*
 * Runs playlist jobs one intent at a time on IntentService's worker thread: LOAD reads a saved
 * playlist file, EXPAND builds a new playlist from four string-array resources on top of the
 * current one, and SAVE writes the current playlist to a file. Each outcome goes out as a local
 * broadcast, and each step writes a CacheState name to SharedPreferences so the static readers can
 * report progress. The static currentPlaylist links the jobs: a successful LOAD or EXPAND sets it,
 * and EXPAND and SAVE need it set first. CANCEL acts in onStartCommand on the main thread by
 * flagging the running loader or builder, so these fields are volatile.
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

public class Audio612287_PlaylistManager extends IntentService {
    /**
     * Extras use EXTRA_PREFIX, which differs from ACTION_PREFIX, so receivers must use these
     * constants rather than build keys from one prefix.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String EXTRA_PREFIX = "com.mivorio.dev894708.app1053564.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Stores the CacheState name under one key, so only the latest status survives.
     */
    private static final String STATUS_PREF_NAME = "com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager";
    private static final String STATUS_PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile CacheState status = CacheState.UNKNOWN;
    // Set once a manager of this process writes the status: a running status that none wrote
    // was left by a process that died, and is not trusted.
    private static volatile boolean statusWrittenHere;
    /**
     * Set only by a CANCEL intent, and nothing in this class resets it, so later LOAD and EXPAND
     * jobs in the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is used
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio612287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio612287_PlaylistManager() {
        super("Audio612287_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so a write in progress is not marked
        // cancelled; the builder is cancelled in any status.
        if (status != CacheState.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so readStatus shows the job
                // as started even if it fails at once.
                setStatus(CacheState.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default is 86400000 ms (24 × 60 × 60 × 1000), one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loading, so a CANCEL that arrived mid-read yields
                // CANCELLED_LOADING even when a playlist came back; a builder cancelled by an
                // earlier EXPAND in this instance also counts.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(CacheState.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // broadcastList also makes newPlaylist the currentPlaylist; on null, the status
                // extra lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
                if (newPlaylist != null) {
                    broadcastList(BROADCAST_LOADED, fileName, newPlaylist);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(CacheState.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
                // otherwise it fails with no id in the error.
                Playlist parent = currentPlaylist;
                if (parent == null) {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String parentId = parent.id;
                // Callers must pass all four array ids; the default 0 does not name a resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name disables saving; a null one does not, and then savePlaylist
                // reports ERROR_SAVING after the expansion succeeds.
                final boolean savePlaylist = "".equals(fileName)
                                             ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, parent.id);
                    return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The new playlist keeps the parent's id, title and metadata, so it
                        // replaces currentPlaylist under the same id.
                        playlistBuilder = new Playlist.PlaylistBuilder(parent.id, parent.title);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrsResId);
                            String[] types = res.getStringArray(typesResId);
                            playlistBuilder.description = parent.description;
                            playlistBuilder.imageUrl = parent.imageUrl;
                            playlistBuilder.author = parent.author;
                            playlistBuilder.link = parent.link;
                            playlistBuilder.assetPath = parent.audioFolder;
                            newPlaylist = playlistBuilder.addTracks(files, titles, descrs, types).build();
                        }
                    }
                }
                // Catches a CANCEL that reached the builder while tracks were added or built.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, parentId);
                    return;
                }
                if (newPlaylist != null) {
                    // AudioService is told before the broadcast, and saving comes last, so the
                    // final status is SAVED or ERROR_SAVING rather than EXPANDED when saving is
                    // requested.
                    setStatus(CacheState.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastList(BROADCAST_EXPANDED, null, newPlaylist);
                    if (savePlaylist) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, parentId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; a null playlist ends as ERROR_SAVING.
                setStatus(CacheState.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Uses the status field at the time of the call, and adds file name and id only when non-null,
     * so receivers must allow either extra to be missing.
     */
    private void broadcastError(final String fileName, final String id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees the
     * broadcast playlist; a null playlist sends nothing and leaves it unchanged.
     */
    private void broadcastList(final String action, final String fileName,
            final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            if (fileName != null) {
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            }
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(CacheState.SAVING);
            // Kept in playlistLoader so onDestroy sees SAVING and skips it, though a CANCEL
            // through onStartCommand still marks it cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, fileName);
                    setStatus(CacheState.SAVED);
                    final Intent successIntent = new Intent();
                    successIntent.setAction(BROADCAST_SAVED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    successIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(successIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(CacheState.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    // Returns null when loading was cancelled or failed, or the saved playlist is older than maxAgeMillis.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Published before read so onStartCommand can mark this loader cancelled while it reads.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        playlistLoader = loader;
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // The clock is read before the file, so a slow read does not add to the measured
                // age.
                final long nowMillis = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                final long lastLoadTimeMillis = loader.timestamp;
                final long timeSinceLastLoad = nowMillis - lastLoadTimeMillis;
                // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds the
                // limit, so the status is STALE and null is returned; a timestamp in the future
                // gives a negative age and is also stale.
                if (maxAgeMillis > 0
                        && (timeSinceLastLoad < 0 || timeSinceLastLoad > maxAgeMillis)) {
                    setStatus(CacheState.STALE);
                } else {
                    newPlaylist = loader.createPlaylist(this);
                    setStatus(CacheState.FRESH);
    				// AudioService gets the playlist before LOAD broadcasts it.
    				AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected case, so it sets NOT_FOUND without a stack trace.
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before queueing, so CANCEL takes
        // effect while another job is still running rather than waiting behind it. super still
        // queues the CANCEL intent, which onHandleIntent then ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Stopping triggers onDestroy, which cancels a builder or a non-saving loader again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Can be called from any component. It returns UNKNOWN when nothing has been stored yet.
     */
    static CacheState readStatus(ContextWrapper ctx) {
        CacheState result = CacheState.UNKNOWN;
        SharedPreferences statusPreferences = ctx.getSharedPreferences(
                STATUS_PREF_NAME,
                Context.MODE_PRIVATE);
        if (statusPreferences == null || !statusPreferences.contains(STATUS_PREF_STATUS)) {
            return result;
        }

        // Enum valueOf throws IllegalArgumentException if the stored string is not a CacheState
        // name.
        result = CacheState.valueOf(statusPreferences.getString(STATUS_PREF_STATUS, CacheState.UNKNOWN.name()));
        if (!statusWrittenHere && (result == CacheState.LOADING || result == CacheState.EXPANDING || result == CacheState.SAVING)) {
            result = CacheState.UNKNOWN;
        }
        return result;
    }

    /**
     * The field is set before the preferences, so broadcasts carry the new status even if the
     * write is skipped; commit writes synchronously, so readStatus sees the value as soon as this
     * returns.
     */
    private void setStatus(CacheState state) {
        status = state;
        statusWrittenHere = true;
        SharedPreferences statusPreferences = getSharedPreferences(
                STATUS_PREF_NAME,
                Context.MODE_PRIVATE);
        if (statusPreferences == null) {
            return;
        }

        final SharedPreferences.Editor ed = statusPreferences.edit();
        if (ed == null) {
            return;
        }
        ed.putString(STATUS_PREF_STATUS, state.name());
        ed.commit();
    }

    public static String getActionPrefix() {
        return Audio612287_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * @param playlist the currentPlaylist to set
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio612287_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return Audio612287_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == CacheState.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        CacheState status = readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, so either check sees an
        // expand in progress.
        return (status == CacheState.LOADING || status == CacheState.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        CacheState status = readStatus(ctx);
        return (status == CacheState.SAVING || status == CacheState.EXPANDING);
    }

}
