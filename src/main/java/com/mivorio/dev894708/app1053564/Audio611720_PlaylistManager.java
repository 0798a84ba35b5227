/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with each intent's action choosing the work. Each step's status is stored by name in private
 * shared preferences, so the static queries can read it from any component. Results go out as
 * local broadcasts that carry the status, the file name or the playlist id. The loaded or expanded
 * playlist is kept in a static field shared across the process, and EXPAND reads its source from
 * there, so a LOAD or a setCurrentPlaylist call must come first. A CANCEL action is handled on the
 * main thread in onStartCommand and flags the running loader and builder, so the worker reports a
 * cancellation instead of a result.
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

public class Audio611720_PlaylistManager extends IntentService {
    /**
     * Shared by all instances: EXPAND reads its source here, SAVE writes whatever it holds, and a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read by the worker thread. It is never
     * cleared, so any later LOAD or EXPAND on the same instance ends with a cancellation report.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader of the request in progress are kept here so cancellation and
     * onDestroy can reach them from another thread; the loader field is also reused for writing.
     */
    private volatile com.mivorio.dev894708.app1053564.Playlist.PlaylistBuilder expander;
    private volatile com.mivorio.dev894708.app1053564.Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status written, used for the STATUS extra of broadcasts.
     */
    private volatile CacheState status;
    // Set once a manager of this process writes the status: a running status that none wrote
    // was left by a process that died, and is not trusted.
    private static volatile boolean statusWrittenHere;

    public Audio611720_PlaylistManager() {
        super("Audio611720_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the stored preference is untouched until
        // setStatus runs.
        this.status = CacheState.UNKNOWN;
    }

    /**
     * Returns the cached playlist only if the read was neither cancelled nor failed and the file
     * is recent enough, and null otherwise. A cancel or failure without an exception leaves the
     * status at LOADING; exceptions set NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new com.mivorio.dev894708.app1053564.Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so a slow read doesn't add to the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a file stamped 90,000,000 ms ago, checked against the default
                    // 86,400,000, is too old and gives STALE. A timestamp in the future gives a
                    // negative age, which is also STALE.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age accepts any cached copy
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(CacheState.STALE);
                        return null;
                    }
                    playlist = this.loader.createPlaylist(this);
                    setStatus(CacheState.FRESH);
                    // The audio service gets the playlist before onHandleIntent broadcasts the
                    // result.
                    AudioService.onPlaylistLoaded(playlist);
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
     * Returns the last status stored by any instance, or UNKNOWN if none was stored.
     */
    static CacheState getStatus(ContextWrapper ctx) {
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
        }
        // Example: if the process died during SAVING, the preference still holds SAVING after a
        // restart. statusWrittenHere is false in the new process, so UNKNOWN is returned until a
        // manager writes again.
        if (!statusWrittenHere && (status == CacheState.LOADING || status == CacheState.EXPANDING || status == CacheState.SAVING)) {
            status = CacheState.UNKNOWN;
        }
        return status;
    }

    /**
     * Matches the start of this class's action and broadcast names, but not the extra keys, which
     * use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == CacheState.EXPANDING;
    }

    /**
     * EXPANDING answers true both here and in isLoading, so an expansion counts as both busy
     * states.
     */
    static boolean isSaving(ContextWrapper ctx) {
        CacheState status = getStatus(ctx);
        return status == CacheState.SAVING || status == CacheState.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        CacheState status = getStatus(ctx);
        return status == CacheState.LOADING || status == CacheState.EXPANDING;
    }

    /**
     * Updates the in-memory copy, marks this process as a writer, and commits synchronously, so a
     * getStatus call right after sees the new value.
     */
    private void setStatus(CacheState status) {
        this.status = status;
        statusWrittenHere = true;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing under SAVING is not cancelled, so destruction doesn't stop a
        // save in progress; only reads are flagged.
        if (this.status != CacheState.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = com.mivorio.dev894708.app1053564.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may still be inside onHandleIntent, which
        // is how a running request sees the cancel. The intent is still passed to the superclass.
        if (intent != null && "com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = com.mivorio.dev894708.app1053564.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers tell the kind of failure apart by the STATUS extra; the file name and id are added
     * only when known.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist;
                setStatus(CacheState.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day in milliseconds. createLoadIntent sends 0,
                // which accepts any age.
                long maxAge = intent.getLongExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A missing or empty file name fails before any read is tried.
                if (filename == null || "".equals(filename)) {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the read, so a load cancelled part way through
                // reports CANCELLED_LOADING. The expander test also sees a builder left over from
                // an earlier EXPAND on this instance.
                if (!this.cancelled && ((this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                    Intent result;
                    if (playlist == null) {
                        result = new Intent();
                        result.setAction("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the loader failed without throwing.
                        result.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.STATUS", this.status.name());
                        result.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(result);
                    } else if (playlist != null) {
                        result = new Intent();
                        result.setAction("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        result.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
                        result.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(result);
                    }
                } else {
                    setStatus(CacheState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.action.EXPAND".equals(action)) {
                int filenamesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                Playlist loaded;
                setStatus(CacheState.EXPANDING);
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured early so every later error report can name the playlist.
                String id = source.id;
                filenamesResId = intent.getIntExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME");
                // A save needs the flag and a file name that isn't empty. A null name passes this
                // test and then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new com.mivorio.dev894708.app1053564.Playlist.PlaylistBuilder(source.id, source.title);
                        if (this.expander != null) {
                            // The four arrays are handed to addTracks as parallel lists; their
                            // resource ids come from the intent extras, which default to 0.
                            String[] fileNames = resources.getStringArray(filenamesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The new playlist keeps the source's id, title and descriptive
                            // fields, but its tracks come only from the resource arrays.
                            com.mivorio.dev894708.app1053564.Playlist.PlaylistBuilder playlistBuilder = this.expander;
                            playlistBuilder.description = source.description;
                            playlistBuilder.album = source.album;
                            playlistBuilder.author = source.author;
                            playlistBuilder.imageUrl = source.imageUrl;
                            playlistBuilder.assetPath = source.audioFolder;
                            loaded = playlistBuilder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        } else {
                            loaded = null;
                        }
                    } else {
                        loaded = null;
                    }
                } else {
                    loaded = null;
                }
                // Checked after building, so a cancel that arrives during the build reports
                // CANCELLED_EXPANDING and the source playlist stays current.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (loaded != null) {
                    setStatus(CacheState.EXPANDED);
                    AudioService.onPlaylistExpanded(loaded);
                    if (loaded != null) {
                        Intent reply = new Intent();
                        reply.setAction("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loaded;
                        reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(reply);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, moving the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(loaded, filename);
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(CacheState.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, the result
                // is ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME"));
            } else {
                "com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Writes through a new loader that wraps the playlist, replacing the loader field. The SAVING
     * status set first keeps onDestroy from cancelling the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(CacheState.SAVING);
        this.loader = new com.mivorio.dev894708.app1053564.Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the file
            // name; an IOException gives ERROR_SAVING and an error broadcast.
            this.loader.write(this, filename);
            setStatus(CacheState.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, so any cached copy
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.mivorio.dev894708.app1053564.Audio611720.PlaylistManager.action.LOAD", null, ctx, Audio611720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
