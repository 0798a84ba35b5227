/*
 * Keeps the in-memory cache map of audio items for the selected file and coordinates downloader,
 * saver, loader and updater services through local broadcasts. A download request marks the item
 * QUEUED, puts the service in the foreground with a progress notification, and records the key as
 * pending in pendingFiles and activeCount. The receivers update item states from helper results;
 * when the last active download ends, the service saves if changed and leaves the foreground.
 * Saves and loads are keyed by filename, and a static registry maps each filename to its map so
 * getCacheMap can return it by name. Every status change stamps lastChangeTime and every confirmed
 * save advances lastSaveTime, and comparing the two decides whether a save is needed.
 */
package com.mivorio.dev894708.app1053564;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl over the current map in cache; each getter returns a neutral value
 * while cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	//region ServiceBinder
	@Override
	public IBinder onBind(Intent intent){
		// Each bind returns a new ServiceBinder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	//endregion

	//region Cache maps
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * The registry is static, so all instances in the process share it. A null map removes the
	 * entry and a null or empty filename is ignored. The map is a ConcurrentHashMap, which rejects
	 * null keys and values, hence the checks before put.
	 */
	public static void registerMap(String filename, AudioCacheMap cacheMap){
		if (filename!=null && filename.length()>0){
			if (cacheMaps==null){
				cacheMaps=new ConcurrentHashMap<>();
			}
			if (cacheMaps!=null){
				if (cacheMap!=null){
					cacheMaps.put(filename, cacheMap);
				} else {
					// A null map unregisters the name, because put would throw on a null value.
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name or before anything was registered; switchFile reads null as
	 * meaning the file is not yet in memory and must be loaded.
	 */
	public static AudioCacheMap getCacheMap(String filename){
		AudioCacheMap map=null;
		if (filename!=null && filename.length()>0 && cacheMaps!=null){
			map=cacheMaps.get(filename);
		}
		return map;
	}
	//endregion

	//region Cache content
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * Starts empty, so the first selectFile merges the existing cache into the chosen file's map
	 * instead of saving it under no name.
	 */
	private String currentFile="";
	/**
	 * Keys of downloads this service started or saw begin. The set is created on first add and
	 * reset to null once emptied, so null means nothing is pending.
	 */
	private Set<String> pendingFiles;
	/**
	 * Raised once per download started by download() and lowered by each pending completion,
	 * cancel or error. It is clamped at zero, and reaching zero triggers a save and leaves the
	 * foreground.
	 */
	private int activeCount;

	/**
	 * Turns file deletions reported by the map into a DELETED broadcast, or into an ERROR
	 * broadcast carrying the localized message with the filename.
	 */
	private AudioCacheMap.Callback mapCallback=new AudioCacheMap.Callback(){
		@Override
		public final void onFileDeleted(String key, String filename, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, filename);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};

	/**
	 * The current map. onCreate replaces it only if it is null or the shared EMPTY instance.
	 */
	AudioCacheMap cache=new AudioCacheMap(mapCallback);

	/**
	 * Adding a key that is already present leaves the set unchanged.
	 */
	private void addPending(String file){
		if (pendingFiles==null){
			pendingFiles=new ArraySet<>();
		}
		pendingFiles.add(file);
	}

	/**
	 * Null-safe membership test that returns false when nothing is pending.
	 */
	final boolean isPending(String file){
		return (pendingFiles!=null && file!=null && pendingFiles.contains(file));
	}

	/**
	 * Every status change sets lastChangeTime and every confirmed save sets lastSaveTime, so this
	 * stays true until a SAVED broadcast arrives for a save started after the change.
	 */
	private boolean hasUnsavedChanges(){
		// For example, a change at t=100, a save started at 150 and another change at 170: after
		// SAVED, lastSaveTime is 150, and 170>150 keeps this true.
		return (lastChangeTime>lastSaveTime);
	}

	/**
	 * Starts the saver for currentFile with the current map. startSaver itself skips an empty name
	 * or a save already running for that file.
	 */
	private void saveIfChanged(){
		if (hasUnsavedChanges()){
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Records in the service's private preferences that this file must not be preloaded again;
	 * preload reads the same notfound_ key. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename){
		if (filename!=null && filename.length()>0){
			SharedPreferences prefs=context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs!=null){
				SharedPreferences.Editor editor=prefs.edit();
				if (editor!=null){
					String key="notfound_"+filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}
	//endregion

	//region StatusListener
	private AudioCacheControl.StatusListener listener;
	/**
	 * Attached in onCreate and whenever switchFile or a merge makes a map current. Each state
	 * change stamps lastChangeTime, broadcasts STATUS_CHANGE and is forwarded to the optional
	 * external listener.
	 */
	private StatusListener statusListener=new StatusListener(){
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state){
			lastChangeTime=System.currentTimeMillis();
			broadcastStatusChange(key, state);
			if (listener!=null){
				listener.onStatusChanged(key, state);
			}
		}
	};
	//endregion

	//region Lifetime
	@Override
	public void onCreate(){
		super.onCreate();

		// All events stay in-process. The same manager receives helper results and publishes this
		// service's own events.
		broadcastManager=LocalBroadcastManager.getInstance(this);
		// The static connectivity helper used by download gets the application context, which
		// outlives this service.
		ConnectivityCheck.context=getApplicationContext();
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O, and creating a channel with an existing
		// id changes nothing, so this can run on every onCreate. The silent, low-importance
		// channel hidden from the lock screen carries the download progress notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name=getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Recreates the map if it is null or the shared EMPTY instance.
		if (cache==null || cache==AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapCallback);
		}

		cache.statusListener=statusListener;

		// Each receiver is registered only if not already registered, and onDestroy unregisters
		// and nulls it, so registrations stay balanced.
		if (downloaderReceiver==null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver=new FileDownloaderReceiver();
			if (downloaderReceiver!=null){
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver==null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev894708.app1053564.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev894708.app1053564.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev894708.app1053564.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver=new AudioCacheSaverReceiver();
			if (saverReceiver!=null){
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starts with no save in flight, so any filename passes the savingFile check in
				// startSaver.
				savingFile="";
			}
		}

		if (loaderReceiver==null){
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev894708.app1053564.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev894708.app1053564.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev894708.app1053564.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev894708.app1053564.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver=new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null){
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile="";
			}
		}

		if (updaterReceiver==null){
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev894708.app1053564.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev894708.app1053564.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev894708.app1053564.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver=new AudioCacheUpdaterReceiver();
			if (updaterReceiver!=null){
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy(){
		// Receivers are removed before the final save, so a SAVED broadcast for that save is not
		// handled here and lastSaveTime is not advanced.
		if (downloaderReceiver!=null){
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}

		if (saverReceiver!=null){
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			savingFile="";
		}

		if (loaderReceiver!=null){
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loadingFile="";
		}

		if (updaterReceiver!=null){
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
		}

		// Saves while cache is still set. startSaver registers the map under currentFile, so the
		// map stays in the static registry after the field below is nulled.
		saveIfChanged();

		if (cache!=null){
			// Detaching the listeners stops a map that stays registered from calling back into a
			// destroyed service.
			cache.statusListener=null;
			cache.callback=null;
		}
		cache=null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM only get the service running. Other known actions dispatch to the
		// matching method, and an unknown action is ignored.
		String action=intent.getAction();
		if (action!=null && !action.equals("com.mivorio.dev894708.app1053564.AudioCache.action.START")){
			if (action.equals("com.mivorio.dev894708.app1053564.AudioCache.action.SAVE_CACHE")) {
				String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
				// A missing or empty FILENAME falls back to currentFile; if both are empty,
				// saveFile ignores the request.
				if ((filename==null || filename.length()==0) && (currentFile!=null && currentFile.length()>0)){
					filename=currentFile;
				}
				boolean onlyIfChanged=intent.getBooleanExtra("com.mivorio.dev894708.app1053564.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges; without
				// it, the save is forced even when nothing changed.
				if (!onlyIfChanged || hasUnsavedChanges()){
					saveFile(filename);
				}
			} else
			if (action.equals("com.mivorio.dev894708.app1053564.AudioCache.action.LOAD_CACHE")){
				String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
				// The same fallback to currentFile applies to loads; startLoader ignores an empty
				// result.
				if ((filename==null || filename.length()==0) && (currentFile!=null && currentFile.length()>0)){
					filename=currentFile;
				}
				startLoader(filename);
			} else
			if (action.equals("com.mivorio.dev894708.app1053564.AudioCache.action.SET_ITEM")){
				// nothing to do for this action
			} else
			if (action.equals("com.mivorio.dev894708.app1053564.AudioCache.action.DOWNLOAD")){
				String fromUri=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI");
				boolean overwrite=intent.getBooleanExtra("com.mivorio.dev894708.app1053564.extra.OVERWRITE", false);
				boolean autoplay=intent.getBooleanExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent=intent.getParcelableExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY_INTENT");
				download(fromUri, overwrite, autoplay, autoplayIntent);
			} else
			if (action.equals("com.mivorio.dev894708.app1053564.AudioCache.action.DELETE")){
				String fromUri=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI");
				deleteCachedFile(fromUri);
			}
		}
		// The service is not restarted after its process is killed, and intents are not
		// redelivered.
		return START_NOT_STICKY;
	}
	//endregion

	//region Save & load
	private NotificationManager notificationManager;
	/**
	 * Created lazily and reused, so download and progress updates all change one notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file whose save is in flight, or empty. It blocks a second saver for the same
	 * name and filters the saver's broadcasts.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file whose load is in flight, or empty, used the same way for the loader.
	 */
	private String loadingFile;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Builds the notification once on the audio_cache channel, as ongoing and alerting only once.
	 * Callers set the text and progress on this shared builder before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder(){
		if (notificationBuilder==null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Skips empty names and a load already in flight for the same name. If nextFile names this
	 * file it is cleared, so the queued load after a save does not run twice.
	 */
	final void startLoader(String filename) {
		if (filename!=null && filename.length()>0 && !filename.equals(loadingFile)){
			Intent intent=new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev894708.app1053564.extra.FILENAME", filename);
			loadingFile=filename;
			startService(intent);
			if (filename.equals(nextFile)){
				nextFile="";
			}
		}
	}

	/**
	 * Registers the map under filename before starting the saver, and records saveStartTime so
	 * that SAVED advances lastSaveTime only to that moment. ContextCompat starts it as a
	 * foreground service on Android O and later, so it can start while the app is in the
	 * background.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap){
		if (filename!=null && filename.length()>0 && cacheMap!=null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(filename, cacheMap);
			intent.putExtra("com.mivorio.dev894708.app1053564.extra.FILENAME", filename);
			savingFile=filename;
			saveStartTime=System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveFile(String filename){
		startSaver(filename, cache);
	}

	/**
	 * A file to load once the in-flight save ends. Each saver outcome starts it and resets it to
	 * empty.
	 */
	private String nextFile="";

	/**
	 * With no registered map, a fresh map becomes current and the loader is started, and its
	 * LOADED broadcast completes the switch. With a registered map, it is reused and callbacks are
	 * reattached. When merge is true, the previous cache is merged into either.
	 */
	private void switchFile(String filename, boolean merge){
		AudioCacheMap map=getCacheMap(filename);
		if (map==null){
			AudioCacheMap previous=cache;
			cache = new AudioCacheMap(mapCallback);
			if (merge){
				cache.merge(previous);
			}
			cache.statusListener=statusListener;
			registerMap(filename, cache);
			startLoader(filename);
		} else {
			map.callback=mapCallback;
			map.statusListener=statusListener;
			// The map!=cache check keeps a map from being merged into itself when the file's map
			// is already current.
			if (merge && cache!=null && map!=cache){
				map.merge(cache);
			}
			cache=map;
		}
		// currentFile changes at once in both branches, so the loader receiver's
		// filename.equals(currentFile) test accepts the LOADED broadcast for a freshly started
		// load.
		currentFile=filename;
	}

	/**
	 * Handles saver results only for the name in savingFile, and ignores stale results for any
	 * other name. All three outcomes clear savingFile and start any queued nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.mivorio.dev894708.app1053564.AudioCacheSaver.broadcast.SAVED".equals(action)){
				String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile)){
					// Only a confirmed save advances lastSaveTime, to the time that save started, so
					// a change made meanwhile stays unsaved. Cancel and error leave the changes
					// marked unsaved.
					lastSaveTime=saveStartTime;

					broadcastSaved(filename);
					savingFile="";

					if (nextFile!=null && nextFile.length()>0){
						startLoader(nextFile);
						nextFile="";
					}
				}
			} else
			if ("com.mivorio.dev894708.app1053564.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile)){
					broadcastCancelled(filename);
					savingFile="";

					if (nextFile!=null && nextFile.length()>0){
						startLoader(nextFile);
						nextFile="";
					}
				}
			} else
			if ("com.mivorio.dev894708.app1053564.AudioCacheSaver.broadcast.ERROR".equals(action)){
				String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile)){
					broadcastError();
					savingFile="";

					if (nextFile!=null && nextFile.length()>0){
						startLoader(nextFile);
						nextFile="";
					}
				}
			}
		}
	}

	/**
	 * A LOADED with MERGE_AND_DELETE answers preload: the preloaded map absorbs the current one,
	 * becomes current under currentFile's name, and its own file is deleted and marked not found.
	 * A plain LOADED is applied only if it names currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@SuppressWarnings("unused")
		public AudioCacheLoaderReceiver(){
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.mivorio.dev894708.app1053564.AudioCacheLoader.broadcast.LOADED".equals(action)){
				String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
				if (filename!=null && filename.length()>0){
					boolean mergeAndDelete=intent.getBooleanExtra("com.mivorio.dev894708.app1053564.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete){
						boolean merged=false;
						// filename points to previously not-loaded file, needs to be merged into main cache
						if (filename!=null && filename.length()>0 && !filename.equals(currentFile)){
							// Only a preloaded map already registered under its name is merged;
							// otherwise nothing changes and no LOADED is broadcast.
							AudioCacheMap map=getCacheMap(filename);
							if (map!=null){
								map.callback=mapCallback;
								map.statusListener=statusListener;
								if (map!=cache && cache!=null){
									// Current entries are merged into the preloaded map, which
									// then replaces cache.
									map.merge(cache);
								}
								cache=map;
								// Registers the merged map under the current file's name, so a
								// later save of currentFile writes the combined contents.
								registerMap(currentFile, cache);

								// The preloaded file is deleted asynchronously and the result is
								// ignored; markNotFound then stops preload from asking for it
								// again.
								File file=getFileStreamPath(filename);
								String path=file.getAbsolutePath();
								if (file.exists()){
									new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
										@Override
										public final void onDeleted(boolean deleted){
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);

								// Drops the registry entry of the merged-away file, so getCacheMap
								// no longer returns it.
								if (filename!=null && filename.length()>0 && cacheMaps!=null){
									cacheMaps.remove(filename);
								}

								merged=true;
							}
						}
						if (merged){
							// Stamping a change makes the merged contents count as unsaved.
							lastChangeTime=System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFile)) {
							// filename = previously saved file, needs to be loaded from disk and applied now
							switchFile(filename, true);
							// The file has just been applied, so a queued load of it is dropped.
							if (filename.equals(nextFile)){
								nextFile="";
							}
							// Counts the load as a change, so the next saveIfChanged writes back
							// what was merged in from the previous map.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
							loadingFile="";
						}
					}
				}
			} else
			if ("com.mivorio.dev894708.app1053564.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
				// Cancels are filtered by loadingFile, the same way saver results are filtered by
				// savingFile.
				if (filename!=null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile="";
				}
			} else
			if ("com.mivorio.dev894708.app1053564.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
				String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
				boolean mergeAndDelete=intent.getBooleanExtra("com.mivorio.dev894708.app1053564.extra.MERGE_AND_DELETE", false);
				// For a preload, a missing file is only remembered so it is not asked for again;
				// no error is broadcast.
				if (mergeAndDelete){
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename!=null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile="";
					}
				}
			} else
			if ("com.mivorio.dev894708.app1053564.AudioCacheLoader.broadcast.ERROR".equals(action)){
				String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
				boolean mergeAndDelete=intent.getBooleanExtra("com.mivorio.dev894708.app1053564.extra.MERGE_AND_DELETE", false);
				// Preload errors are silent; only a matching direct load reports ERROR.
				if (!mergeAndDelete && filename!=null && filename.equals(loadingFile)){
					broadcastError();
					loadingFile="";
				}
			}
		}
	}

	/**
	 * Acts on a download only if it targets currentFile through AUDIO_CACHE_FILENAME or its key is
	 * in the current map. The action tests are separate ifs, but an intent carries one action, so
	 * at most one branch runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@SuppressWarnings("unused")
		public FileDownloaderReceiver(){
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			String targetFilename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile=(targetFilename!=null && targetFilename.equals(currentFile));
			if ("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				String fromUri=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI");
				// cache is dereferenced here; onDestroy unregisters this receiver before nulling
				// cache, so it never runs on a null map.
				if (fromUri!=null && fromUri.length()>0 && (isCurrentFile || cache.contains(fromUri))){
					String toPath=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.TO_PATH");
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Recording the key as pending makes its later completion, cancel or error run
					// the pending bookkeeping.
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				String fromUri=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (isCurrentFile || cache.contains(fromUri))){
					cache.setCached(fromUri, true);
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
					// setCached has moved the file from its temporary path into the cache directory.
					String toPath=cache.getFilePath(fromUri);

					// AUTOPLAY fires the PendingIntent that came with the download; a cancelled
					// PendingIntent is ignored.
					boolean autoplay=intent.getBooleanExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", false);
					if (autoplay){
						PendingIntent autoplayIntent=intent.getParcelableExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY_INTENT");
						if (autoplayIntent!=null){
							try{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored){
							}
						}
					}

					// Pending status is read before the key is removed from pendingFiles, which
					// would otherwise make isPending false.
					boolean isPending=isCurrentFile || isPending(fromUri);
					if (pendingFiles!=null) {
						pendingFiles.remove(fromUri);
						if (pendingFiles.isEmpty()){
							pendingFiles=null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					if (isPending){
						// Only the last active download to end saves and removes the foreground
						// notification. With activeCount at 2, the first completion leaves 1 and
						// nothing else happens; the second reaches 0 and triggers both.
						activeCount--;
						if (activeCount<=0){
							activeCount=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// For a download aimed at another file, the saved path goes to the updater along
				// with the original extras. This runs even when the key is not in the current map,
				// unlike the block above.
				if (!isCurrentFile){
					String toPath=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.TO_PATH");
					if (targetFilename!=null && !targetFilename.isEmpty() && fromUri!=null && !fromUri.isEmpty() && toPath!=null && !toPath.isEmpty()) {
						startUpdater(intent, targetFilename, fromUri, toPath);
					}
				}
			}
			if ("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.PROGRESS".equals(action)){
				String fromUri=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (isCurrentFile || cache.contains(fromUri))){
					long progressBytes=intent.getLongExtra("com.mivorio.dev894708.app1053564.extra.PROGRESS_BYTES", 0);
					long totalBytes=intent.getLongExtra("com.mivorio.dev894708.app1053564.extra.TOTAL_BYTES", 0);
					String toPath=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.TO_PATH");
					// Shows only the last path segment, trying '/' and then '\\'; for example,
					// /data/cache/a.mp3 shows a.mp3. A missing TO_PATH shows empty text.
					String toName="";
					if (toPath!=null){
						toName = toPath;
						int pos = toName.lastIndexOf('/');
						if (pos < 0) {
							pos = toName.lastIndexOf('\\');
						}
						if (pos >= 0) {
							toName = toName.substring(pos + 1);
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(toName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Uses the same id as the foreground notification from download, so progress
					// replaces that notification instead of adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.CANCELLED".equals(action)){
				String fromUri=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (isCurrentFile || cache.contains(fromUri))){
					// The item moves to CANCELLED; the pending bookkeeping below runs only for a
					// pending or current-file download.
					cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

					boolean isPending=(isCurrentFile || isPending(fromUri));

					if (isPending) {
						if (pendingFiles!=null) {
							pendingFiles.remove(fromUri);
							if (pendingFiles.isEmpty()){
								pendingFiles=null;
							}
						}

						activeCount--;
						if (activeCount<=0){
							activeCount=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev894708.app1053564.FileDownloader.broadcast.ERROR".equals(action)){
				String fromUri=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (isCurrentFile || cache.contains(fromUri))){
					cache.setState(fromUri, CacheItem.CacheState.ERROR);
					boolean isPending=(isCurrentFile || isPending(fromUri));

					// A non-empty ERROR_MESSAGE is forwarded with the key; otherwise a generic
					// ERROR with an empty FILE is sent.
					String errmsg=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.ERROR_MESSAGE");
					if (errmsg!=null && errmsg.length()>0){
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.ERROR");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.ERROR_MESSAGE", errmsg);
						localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						broadcastError();
					}

					if (isPending) {
						if (pendingFiles!=null) {
							pendingFiles.remove(fromUri);
							if (pendingFiles.isEmpty()){
								pendingFiles=null;
							}
						}

						activeCount--;
						if (activeCount<=0){
							activeCount=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from the updater, whose key arrives in KEY and path in PATH. Each outcome
	 * for a pending key does the same bookkeeping as the downloader receiver, and SAVED also fires
	 * autoplay and broadcasts DOWNLOADED whether or not the key is pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.mivorio.dev894708.app1053564.AudioCacheUpdater.broadcast.SAVED".equals(action)){
				String filterKey=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.KEY");
				if (filterKey!=null && filterKey.length()>0){
					String toPath=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.PATH");
					boolean autoplay=intent.getBooleanExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", false);
					if (autoplay){
						PendingIntent autoplayIntent=intent.getParcelableExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY_INTENT");
						if (autoplayIntent!=null){
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore){
							}
						}
					}
					// Pending status is checked before removal; DOWNLOADED goes out in both
					// branches.
					if (isPending(filterKey)){
						if (pendingFiles!=null) {
							pendingFiles.remove(filterKey);
							if (pendingFiles.isEmpty()){
								pendingFiles=null;
							}
						}
						broadcastDownloaded(filterKey, toPath);
						activeCount--;
						if (activeCount<=0){
							activeCount=0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(filterKey, toPath);
					}
				}
			} else
			if ("com.mivorio.dev894708.app1053564.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
				String filterKey=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.KEY");
				if (filterKey!=null && filterKey.length()>0){
					if (isPending(filterKey)) {
						if (pendingFiles!=null) {
							pendingFiles.remove(filterKey);
							if (pendingFiles.isEmpty()){
								pendingFiles=null;
							}
						}
						activeCount--;
						if (activeCount<=0){
							activeCount=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else
			if ("com.mivorio.dev894708.app1053564.AudioCacheUpdater.broadcast.ERROR".equals(action)){
				String filterKey=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.KEY");
				if (filterKey!=null && filterKey.length()>0){
					if (isPending(filterKey)) {
						if (pendingFiles!=null) {
							pendingFiles.remove(filterKey);
							if (pendingFiles.isEmpty()){
								pendingFiles=null;
							}
						}
						activeCount--;
						if (activeCount<=0){
							activeCount=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	//endregion

	//region Broadcasters
	LocalBroadcastManager broadcastManager;

	final void broadcastStatusChange(String key, CacheItem.CacheState state){
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.STATUS_CHANGE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum name, which CacheState.valueOf turns back into the value.
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.STATUS", state.name());
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FILE", key);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastDownloading(String fromUri, String toPath){
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath){
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastLoaded(String filename){
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastSaved(String filename){
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String filename){
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Generic error with an empty FILE and no message, used where no key or text is at hand.
	 */
	final void broadcastError(){
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FILE", "");
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastErrorMessage(String key, String errormessage){
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.ERROR_MESSAGE", errormessage);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FILE", key);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Reuses the FROM_URI and TO_PATH extras of the download broadcasts for the key and the
	 * deleted path.
	 */
	final void broadcastDeleted(String key, String path){
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", key);
		localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(localIntent);
	}
	//endregion

	//region Download, delete, preload
	private void startUpdater(Intent intent, String targetFilename, String fromUri, String toPath){
		// Copies every extra of the downloader's intent, including AUTOPLAY and AUTOPLAY_INTENT,
		// then sets the target filename, key and path, so those three override any copied extras
		// of the same name. The updater starts as a foreground service through ContextCompat.
		if (targetFilename!=null && !targetFilename.isEmpty() && fromUri!=null && !fromUri.isEmpty() && toPath!=null && !toPath.isEmpty()) {
			Intent updaterIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (intent!=null){
				updaterIntent.putExtras(intent.getExtras());
			}
			updaterIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUDIO_CACHE_FILENAME", targetFilename);
			updaterIntent.putExtra("com.mivorio.dev894708.app1053564.extra.KEY", fromUri);
			updaterIntent.putExtra("com.mivorio.dev894708.app1053564.extra.PATH", toPath);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * A plain download, with no overwrite and no autoplay.
	 */
	public final boolean downloadFile(String fromUri){
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true if the key is already pending, already on disk (state READY and an
	 * ALREADY_IN_CACHE broadcast), or a download was started. Returns false for a null or empty
	 * key, a null cache, or no connectivity.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
		if (isPending(fromUri)){
			return true;
		}

		if (cache!=null && fromUri!=null && fromUri.length()>0){
			// An item marked cached whose file is gone falls through to a fresh download.
			if (!overwrite && cache.isCached(fromUri)){
				String path=cache.getFilePath(fromUri);
				File file=new File(path);
				if (file.exists()){
					cache.setState(fromUri, CacheItem.CacheState.READY);
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev894708.app1053564.AudioCache.broadcast.ALREADY_IN_CACHE");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", fromUri);
					localIntent.putExtra("com.mivorio.dev894708.app1053564.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(localIntent);
					return true;
				}
			}

			if (ConnectivityCheck.isAvailable()){
				// The item becomes QUEUED and the cache directory is created (mkdirs changes
				// nothing if it exists). The item's path is set to its temporary path before
				// TO_PATH is read from getFilePath.
				cache.setState(fromUri, CacheItem.CacheState.QUEUED);

				File cacheDir    = new File(cache.getDirectory());
				cacheDir.mkdirs();

				String tempPath = cache.getTempPath(fromUri);

				cache.setPath(fromUri, tempPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent!=null){
					intent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets OVERWRITE false; the overwrite argument only decides
				// whether the cached-file check above runs.
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.OVERWRITE", false);
				ArrayList<String> unacceptable=new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev894708.app1053564.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Raised once per started download; a repeat request for the same key returns at
				// the isPending check before reaching here, so it is not counted twice.
				activeCount++;
				// Enters the foreground with the shared builder's empty-text notification; later
				// PROGRESS updates replace it under the same id.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true whenever the key is cached, even if the path is empty or the delete later
	 * fails, so the result reports the request, not its outcome. An existing file is deleted
	 * asynchronously and the callback updates the state; a missing file is marked uncached and
	 * READY right away.
	 */
	public final boolean deleteCachedFile(String key){
		if (cache!=null && key!=null && key.length()>0) {
			if (cache.isCached(key)) {
				String path=cache.getFilePath(key);
				if (path!=null && path.length()>0) {
					File file = new File(path);
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onDeleted(boolean deleted) {
								if (deleted) {
									cache.setCached(key, false);
									cache.setState(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
						return true;
					} else {
						cache.setCached(key, false);
						cache.setState(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the loader in merge-and-delete mode for a file other than currentFile, unless
	 * markNotFound has flagged it. Results come back through the MERGE_AND_DELETE branches of the
	 * loader receiver.
	 */
	public final void preload(String filename){
		if (filename.length()>0){
			boolean notFound=false;
			if (filename.length()>0){
				SharedPreferences prefs=getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs!=null){
					String key="notfound_"+filename;
					notFound=prefs.getBoolean(key, false);
				}
			}
			if (!notFound && !filename.equals(currentFile)){
				Intent intent=new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	//endregion

	//region AudioCacheControl
	@Override
	public final void selectFile(String filename){
		// The same file does nothing. With no current file, the new file's map absorbs the
		// existing cache. Otherwise the current map is registered and saved under its name before
		// switching without a merge; for example, going from a to b saves a, then switches to b. A
		// null cache switches directly.
		if (filename.length()>0) {
			if (cache!=null){
				if (filename.equals(currentFile)){
					return;
				}
				if (currentFile==null || currentFile.length()<=0) {
					switchFile(filename, true);
					return;
				}
				registerMap(currentFile, cache);
				saveFile(currentFile);
			}
			switchFile(filename, false);
		}
	}

	@Override
	public final boolean hasItem(String key) {
		if (cache!=null){
			return cache.contains(key);
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String key) {
		// With no map, CacheItem.empty() is returned instead of null.
		if (cache!=null) {
			return cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final String getFilePath(String key){
		if (cache!=null){
			return cache.getFilePath(key);
		}
		return "";
	}

	@Override
	public final boolean isCached(String key){
		if (cache!=null){
			return cache.isCached(key);
		}
		return false;
	}

	@Override
	public final void setCached(String key, boolean cached){
		if (cache!=null){
			cache.setCached(key, cached);
		}
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheState state){
		if (cache!=null){
			cache.setState(key, state);
		}
	}

	@Override
	public final void setProgress(String key, int progress){
		if (cache!=null){
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setPosition(String key, int position){
		if (cache!=null){
			cache.setPosition(key, position);
			// Stamps lastChangeTime here, so a position update always counts as unsaved.
			lastChangeTime=System.currentTimeMillis();
		}
	}

	@Override
	public final void cancelDownload(String key){
		// Only QUEUED or DOWNLOADING items get a cancel request. State and counts change only in
		// the CANCELLED handler of the downloader receiver, not here.
		if (cache!=null && key!=null && key.length()>0){
			CacheItem.CacheState state=cache.getState(key);
			if (state==CacheItem.CacheState.QUEUED || state==CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev894708.app1053564.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}
	//endregion
}
