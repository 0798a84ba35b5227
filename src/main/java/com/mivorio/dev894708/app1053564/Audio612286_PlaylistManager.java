/*
 * Runs playlist requests one at a time on a background worker. A load reads a stored playlist and
 * checks its age. An expand rebuilds the current playlist with tracks taken from string array
 * resources. A save writes the current playlist to a file. Each step records its CacheState in the
 * instance and in private shared preferences, so other components can poll it through the static
 * readStatus helpers, and each outcome is sent as a local broadcast. Expand and save act on
 * whatever playlist the static current-playlist field holds, so that field must be set first by a
 * load, an expand or setCurrentPlaylist.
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

/** Background service that loads, expands and saves playlists.
  * Results are reported through local broadcasts, and the current state is kept in shared preferences. */
public class Audio612286_PlaylistManager extends IntentService {
	/**
	 * The action and broadcast names of this service start with this prefix; the extra keys use a
	 * shorter one without the Audio612286 part.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.action.LOAD", null, context, Audio612286_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a stored file of any age, whereas an intent
		// without this extra falls back to one day.
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/** Retrieves the last status saved in settings. */
	static CacheState readStatus(ContextWrapper context) {
		// Starts from UNKNOWN, so missing preferences or a missing key both yield UNKNOWN.
		CacheState status = CacheState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
		}
		// statusWrittenHere is static and is set only by setStatus. So in a fresh process, a
		// LOADING, EXPANDING or SAVING value left in preferences by an earlier process is reported
		// as UNKNOWN instead of making isLoading or isBusy report work that is not running.
		if (!statusWrittenHere && (status == CacheState.LOADING || status == CacheState.EXPANDING || status == CacheState.SAVING)) {
			status = CacheState.UNKNOWN;
		}
		return status;
	}
	
	
	/** Most recently loaded or expanded playlist. */
	private static Playlist currentPlaylist;
	
	/** Local broadcaster for replies. */
	private LocalBroadcastManager broadcaster;
	
	/** Current state of this service, also kept in settings. */
	private volatile CacheState status = CacheState.UNKNOWN;
	// Set once a manager of this process writes the status: a running status that none wrote
	// was left by a process that died, and is not trusted.
	private static volatile boolean statusWrittenHere;
	
	/** Possibly still-running loader or saver for the current request. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Possibly still-running playlist expander. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/** Set true when a cancel action was received. */
	private volatile boolean cancelled;
	
	public Audio612286_PlaylistManager() {
		// IntentService uses this name for the worker thread it creates.
		super("Audio612286_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this field, and onCreate runs before any
		// intent reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any running loader or expander
		if (status != CacheState.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent takes intents one by one on the worker thread after the current request
		// ends. Handling cancel here is what lets it reach a request already in progress.
		if (intent != null && "com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores its
		// action.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.action.LOAD".equals(action)) {
				// Written first, so a reader of the preferences sees the request as running while
				// the file is read.
				setStatus(CacheState.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit defaults to 86400000 ms, which is one day;
				// createLoadIntent always sets 0 instead.
				long maxage = intent.getLongExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// Null and empty names are both rejected before any file access; a null name is
				// left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxage);
					// The cancel flag and the loader and expander states are checked before the
					// result. A playlist that finished loading just as a cancel arrived is
					// therefore reported as cancelled and is not made current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success
						if (playlist != null) {
							final Intent reply = new Intent();
							reply.setAction("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.broadcast.PLAYLIST_LOADED");
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can fetch it with
							// getCurrentPlaylist using the id in the reply.
							Audio612286_PlaylistManager.setCurrentPlaylist(playlist);
							reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
							reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(reply);
						}
					} else {
						// Not found, stale or failed to load
						final Intent reply = new Intent();
						// Reached when loadPlaylist returned null without a cancel. The STATUS
						// extra gives the cause: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
						// the loader reported a failure without throwing.
						reply.setAction("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.STATUS", status.name());
						reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(reply);
					}
				}
			} else if ("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(CacheState.EXPANDING);
				
				Playlist playlist = null;
				
				// With no current playlist, the request ends at once with ERROR_EXPANDING and a
				// broadcast carrying neither filename nor id.
				Playlist unexpandedPlaylist = Audio612286_PlaylistManager.getCurrentPlaylist();
				if (unexpandedPlaylist == null) {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so each later error broadcast can name the playlist that was being
				// expanded.
				final String expectedId = unexpandedPlaylist.id;
				
				// A missing resource id extra arrives as 0.
				int filesResId = intent.getIntExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME"); ///< Only needed if the playlist is saved after expanding
				// Saving happens only when SAVE_AFTER_EXPANDING is set and the name is not empty.
				// A null name still passes here and is then rejected by savePlaylist with
				// ERROR_SAVING after the expand succeeds.
				boolean mustSave = !"".equals(filename)
						&& intent.getBooleanExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Catches a cancel that arrived before the builder exists. Later cancels reach the
				// builder through onStartCommand and are seen by the isCancelled check below.
				if (cancelled) {
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, expectedId);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Assigned to the field before tracks are added, so onStartCommand and
						// onDestroy can cancel it while it runs.
						this.expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Header fields are carried over from the unexpanded playlist, and its
							// audioFolder becomes the builder's assetPath.
							this.expander.description = unexpandedPlaylist.description;
							this.expander.imageUrl = unexpandedPlaylist.imageUrl;
							this.expander.link = unexpandedPlaylist.link;
							this.expander.author = unexpandedPlaylist.author;
							this.expander.assetPath = unexpandedPlaylist.audioFolder;
							playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, expectedId);
				} else if (playlist != null) {
					// EXPANDED is written before AudioService is told and before the broadcast, so
					// a receiver calling readStatus already sees it.
					setStatus(CacheState.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) { ///< Precaution
						final Intent reply = new Intent();
						reply.setAction("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the unexpanded playlist, so a later SAVE action writes the
						// expanded one.
						Audio612286_PlaylistManager.setCurrentPlaylist(playlist);
						reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(reply);
					}
					
					// Saving runs on the same worker thread after the broadcast, so the status
					// moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (mustSave) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, expectedId);
				}
			} else if ("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(CacheState.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME");
				// Saves whatever the current playlist is; if none was set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio612286_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.action.CANCEL".equals(action)) {
				// This action is handled by onStartCommand
			}
		}
	}
	
	/** @param maxage Maximum accepted age of the stored playlist in milliseconds; 0 or less accepts any age */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the read, so the file age is measured from when the request started
				// rather than after a slow read.
				long currentTime = System.currentTimeMillis();
				this.loader.read(this, filename);
				// A cancelled or failed read leaves playlist null and does not change the status
				// from LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long fileage = currentTime - this.loader.timestamp;
					// For example, with maxage 86400000 and a file written 90000000 ms before
					// currentTime, fileage is 90000000, above maxage, so the result is STALE and
					// null. A timestamp later than currentTime gives a negative age and is also
					// stale, and with maxage 0 or less the age is never checked.
					if (maxage > 0 && (fileage < 0 || fileage > maxage)) {
						setStatus(CacheState.STALE);
					} else {
						playlist = this.loader.createPlaylist(this);
						setStatus(CacheState.FRESH);
						// AudioService is told about the playlist before onHandleIntent checks for
						// a cancel.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null name or empty name is reported as ERROR_SAVING, and no file is
		// written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(CacheState.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again here because savePlaylist is also reached from the expand branch, where
			// the status was EXPANDED.
			setStatus(CacheState.SAVING);
			// Putting the writer in loader means onDestroy sees it while the status is SAVING and
			// leaves it running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					loader.write(this, filename);
					// SAVED is written only if write returns without an IOException.
					setStatus(CacheState.SAVED);
					final Intent reply = new Intent();
					reply.setAction("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.broadcast.PLAYLIST_SAVED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(reply);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(CacheState.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/** Returns the playlist last loaded or expanded by this service. Can be null. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		CacheState status = readStatus(context);
		// Both LOADING and EXPANDING count, so isLoading is also true during an expand; SAVING
		// does not count.
		return status == CacheState.LOADING || status == CacheState.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.EXPANDING;
	}
	
	/** Returns true if PlaylistManager is currently busy expanding or saving a playlist. */
	static boolean isBusy(ContextWrapper context) {
		CacheState status = readStatus(context);
		// A load in progress does not count as busy here.
		return status == CacheState.SAVING || status == CacheState.EXPANDING;
	}
	
	/** Change the status of this service, saving it to settings. */
	private void setStatus(CacheState status) {
		// The instance field feeds the STATUS extra of the broadcasts, while the preference copy
		// is what readStatus returns to other callers.
		this.status = status;
		// From now on, readStatus in this process trusts running states found in preferences.
		statusWrittenHere = true;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made by a receiver of the next
				// broadcast already sees the new value.
				editor.commit();
			}
		}
	}
	
	/** Broadcast details about the current error state.
	  * @param filename Filename of the request. Can be null.
	  * @param playlistId Id of the playlist that raised this error. Can be null.
	  */
	private void broadcastError(String filename, String playlistId) {
		final Intent reply = new Intent();
		reply.setAction("com.mivorio.dev894708.app1053564.Audio612286.PlaylistManager.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS carries the status set just before the call, which tells the receiver which step
		// failed.
		reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.STATUS", status.name());
		// Absent values leave the extra out rather than sending null.
		if (filename != null) {
			reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			reply.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(reply);
	}
	
}
