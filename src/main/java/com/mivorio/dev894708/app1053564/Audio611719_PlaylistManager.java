/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each outcome is reported as a local broadcast whose action is ACTION_PREFIX plus a
 * result suffix. The static currentPlaylist is replaced by load and expand results, and expand and
 * save read it, so an expand needs an earlier load or setCurrentPlaylist. Each step stores a
 * CacheState in shared preferences for readStatus to poll. Cancel intents are handled in
 * onStartCommand on the main thread and set flags that the worker checks.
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

/**
 * {@link IntentService} subclass that loads, expands and saves a
 * {@link Playlist} and reports the results through local broadcasts.
 * <p/>
 */
public class Audio611719_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions are ACTION_PREFIX followed by one of these suffixes, so a receiver can
	 * match them through getActionPrefix.
	 */
	private static final String ACTION_BROADCAST = "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";
	
	private static final String EXTRA_PARAM = "com.mivorio.dev894708.app1053564.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PARAM + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAM + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PARAM + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PARAM + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM + "SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLIST_MANAGER_PREFS =
		"com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives a single service instance and the static getters can reach
	 * it. broadcastLoaded and broadcastExpanded replace it.
	 */
	private static Playlist currentPlaylist;

	// Loader and builder tasks, kept so that they can be cancelled.
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	// Set once a manager of this process writes the status: a running status that none wrote
	// was left by a process that died, and is not trusted.
	private static volatile boolean statusWrittenHere;
	
	// Set when a cancel request arrives.
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an intent that loads a playlist from the given file, whatever its age.
	 * 
	 * @param context the application's context
	 * @param filename the name of the file to load
	 * @return an intent for loading the playlist
	 */
	/*package*/ static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio611719_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets the 24-hour default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*package*/ static CacheState readStatus(ContextWrapper cw) {
		CacheState s = CacheState.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a CacheState
			// name.
			s = CacheState.valueOf(
				prefs.getString(PREF_STATUS, CacheState.UNKNOWN.name()));
		}
		// Until setStatus has run in this process, any stored running state reads as UNKNOWN;
		// finished states pass through as stored.
		if (!statusWrittenHere && (s == CacheState.LOADING || s == CacheState.EXPANDING || s == CacheState.SAVING)) {
			s = CacheState.UNKNOWN;
		}
		return s;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*package*/ static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio611719_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Reads the file, rejects it if its timestamp is too old, and only then builds the playlist.
	 * It returns null when the file is stale, missing, unreadable, or when the read was cancelled
	 * or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The current time is taken before the read, so the time spent reading does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loadTask.read(this, filename);
				// After a cancelled or failed read this method leaves the status unchanged and
				// returns null.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long age = now - loadTask.timestamp;
					// With a 24-hour limit of 86,400,000 ms, a file written 90,000,000 ms ago is
					// STALE. A timestamp in the future, which gives a negative age, is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(CacheState.STALE);
						return null;
					}
					result = loadTask.createPlaylist(this);
					setStatus(CacheState.FRESH);
					// AudioService receives the playlist before the loaded broadcast goes out.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return result;
	}

	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A convenience method to determine whether a PlaylistManager is
	 * expanding a playlist.
	 *
	 * @param cw a context wrapper
	 * @return <code>true</code> if an expand is in progress, otherwise <code>false</code>
	 */
	/*package*/ static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == CacheState.EXPANDING;
	}

	/**
	 * A convenience method to determine whether a PlaylistManager is already
	 * loading a playlist.
	 *
	 * @param cw a context wrapper
	 * @return <code>true</code> if a load or expand is in progress, otherwise <code>false</code>
	 */
	/*package*/ static boolean isLoading(ContextWrapper cw) {
		CacheState status = readStatus(cw);
		return status == CacheState.LOADING || status == CacheState.EXPANDING;
	}

	/**
	 * A convenience method to determine whether a PlaylistManager is
	 * saving a playlist.
	 *
	 * @param cw a context wrapper
	 * @return <code>true</code> if a save or expand is in progress, otherwise <code>false</code>
	 */
	/*package*/ static boolean isSaving(ContextWrapper cw) {
		CacheState status = readStatus(cw);
		return status == CacheState.SAVING || status == CacheState.EXPANDING;
	}

	public Audio611719_PlaylistManager() {
		super("Audio611719_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast helper can rely on this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// the loader is not stopped while saving
		if (status != CacheState.SAVING && loadTask != null && 
			(loadTask.isRunning() || loadTask.isPending())) {
			// The loader also writes during a save (see savePlaylist), which is why this is
			// skipped while SAVING.
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && 
			(expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(CacheState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a load accepts files up to 24 * 60 * 60 * 1000 = 86,400,000
				// ms old.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// A cancel, whether flagged or seen on either task, is reported even if a
					// playlist was loaded.
					if (cancelled || 
						(loadTask != null && loadTask.isCancelled()) || 
						(expandTask != null && expandTask.isCancelled())) {
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						broadcastLoaded(filename, result);
					}
					else {
						broadcastNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(CacheState.EXPANDING);
				Playlist result = null;
				// Taken once, so a later setCurrentPlaylist cannot change the input partway
				// through the expand.
				Playlist inputPlaylist = currentPlaylist;
				String inputId = null;
				if (inputPlaylist != null) {
					inputId = inputPlaylist.id;
					// Each ID must name a string array resource; a missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameToSaveAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filenameToSaveAfterExpanding) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the input's ID and title, and the following
							// lines copy the rest of its metadata, with audioFolder becoming
							// assetPath.
							expandTask = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
							if (expandTask != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandTask.author = inputPlaylist.author;
								expandTask.imageUrl = inputPlaylist.imageUrl;
								expandTask.description = inputPlaylist.description;
								expandTask.link = inputPlaylist.link;
								expandTask.assetPath = inputPlaylist.audioFolder;
								result = expandTask
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancel during the build outranks any result it returned.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, inputId);
						return;
					}
					if (result != null) {
						// The order is: status EXPANDED, AudioService notified, broadcast sent
						// (which also sets currentPlaylist), then the optional save, which moves
						// the status on to SAVING.
						setStatus(CacheState.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							broadcastExpanded(result);
						}
						if (saveAfterExpanding) {
							savePlaylist(result, filenameToSaveAfterExpanding);
						}
					}
					else {
						setStatus(CacheState.ERROR_EXPANDING);
						broadcastError(null, inputId);
					}
				}
				else {
					// No current playlist exists to expand, so the error broadcast carries neither
					// a filename nor an ID.
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(CacheState.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void savePlaylist(Playlist inputPlaylist, String filename) {
		if (inputPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(CacheState.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(CacheState.SAVING);
			// The same loadTask field holds the writer, so cancel requests and onDestroy see this
			// write task.
			loadTask = new Playlist.PlaylistLoader(inputPlaylist);
			if (loadTask != null) {
				try {
					loadTask.write(this, filename);
					setStatus(CacheState.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(CacheState.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect during a running request instead of waiting behind it. The queued cancel intent
		// then matches no branch in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// stop loading or building; the stored status is left as it is
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a readStatus right after this sees the new state. Setting
	 * statusWrittenHere makes readStatus trust running states.
	 */
	private void setStatus(CacheState status) {
		this.status = status;
		statusWrittenHere = true;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREF_STATUS, status.name());
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String inputId) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which failure or cancel state led to the error.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (inputId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, inputId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastLoaded(String filename, Playlist result) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is published before sending, so receivers can read it through
		// getCurrentPlaylist.
		currentPlaylist = result;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, result.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastExpanded(Playlist result) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// As with a load, the expanded playlist becomes currentPlaylist before receivers are told.
		currentPlaylist = result;
		i.putExtra(EXTRA_PLAYLIST_ID, result.id);
		broadcastManager.sendBroadcast(i);
	}
}
