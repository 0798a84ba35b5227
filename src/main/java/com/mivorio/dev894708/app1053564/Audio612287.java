/*
 * Shows an audio playlist in a RecyclerView and drives two bound services: one plays the audio,
 * the other keeps a cache of downloaded files. onStart binds both services and registers three
 * local broadcast receivers. onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters. The playback service reports its state through broadcasts, which update the seek
 * bar, the time labels, the title and the play/pause buttons. An expandable playlist is loaded or
 * expanded by Audio612287_PlaylistManager, which broadcasts back; the activity then adopts that
 * playlist and hands it to the playback service when the service is on the same one. Repeat and
 * shuffle modes are kept in shared preferences and override the modes of any playlist that is
 * built or loaded.
 */
package com.mivorio.dev894708.app1053564;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio612287 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
{
	/*
	////
	//// Constants
	////
	*/
	private static final String PLAYLIST_FILENAME = "Audio612287_playlist.json";
	/**
	 * Used as the builder's asset path when the playlist is built or expanded. It is also the
	 * asset folder used for track info when no playlist exists yet.
	 */
	private static final String PLAYLIST_ID = "Audio612287/playlist_1053564_894708_612287";

	/**
	 * Passed as the max age in the playlist manager LOAD request. 86,400,000 ms is 24 hours.
	 * onCreate passes 0 instead while a track info dialog is showing or a fetch was in progress.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * When the cache service connects, it selects this file first and then preloads from
	 * AUDIO_CACHE_PRELOAD, and only after that is the cache sync started.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_PRELOAD = "Audio612287_cache.dat";

	/**
	 * Sent to SetRingtoneService as the RINGTONE_TYPE extra and turned into a display name by
	 * getRingtoneTypeName. These values are 1, 2 and 4, while the menu groups are 1, 2 and 3. The
	 * alarm group 3 therefore reaches type 4 only through the explicit switch cases, not by equal
	 * values.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Also used as the permission request codes
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	/**
	 * Share is only a menu group. onRequestPermissionsResult handles codes 1 to 3 and passes any
	 * other code, 4 included, to the superclass.
	 */
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;

	/**
	 * The item-action groups use the values 6 and 11 to 19, so they never clash with groups 1 to 4
	 * and one switch in onContextItemSelected can tell every entry apart. For every group, the
	 * menu item id carries the playlist position.
	 */
	private static final int AUDIO_GROUP_TRACK_INFO = 6;
	private static final int AUDIO_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_GROUP_DOWNLOAD = 12;
	private static final int AUDIO_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_GROUP_PLAY = 14;
	private static final int AUDIO_GROUP_PLAY_NEW = 15;
	private static final int AUDIO_GROUP_PAUSE = 16;
	private static final int AUDIO_GROUP_STOP = 17;
	private static final int AUDIO_GROUP_CLEAR_SEEK = 18;
	private static final int AUDIO_GROUP_DELETE = 19;

	/**
	 * Ids for showDialog/onCreateDialog. The progress dialog comes first, and onPrepareDialog
	 * starts the info fetch for it. showTrackInfo then removes the progress dialog and shows
	 * DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

	/**
	 * Request code used when opening the system write-settings screen. onActivityResult uses it to
	 * resume the pending ringtone action.
	 */
	private static final int REQUEST_WRITE_BACK = 50;


	/*
	////
	//// Classes
	////
	*/

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless the service's playlist is the same playlist as this
		 * activity's, so playback of another playlist never moves these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev894708.app1053564.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
				// and NullPointerException when the state extra is missing.
				switch (AudioService.PlaybackState.valueOf(playerState))
				{
					case Stopped:
						// onStop clears the progressBar field, so it may need to be looked up
						// again here.
						if (progressBar == null)
						{
							progressBar = findViewById(R.id.seekbar);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControls(false);
						stopBlinking();

						// A track that has stopped leaves a blank title rather than its name. The
						// "no track" text is the only title kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshControls();
						updateControls(true);
						stopBlinking();
						break;

					// Paused is the only state that starts the current-time blink. Stopped,
					// Playing and Preparing each stop it and leave the label visible.
					case Paused:
						updateControls(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					case Preparing:
						// Preparing takes the new title from the service and resets the position
						// to 0:00 before any POSITION_CHANGED arrives. It shows the pause button
						// because playback is about to begin.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);
						stopBlinking();

						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}

				// After every state change the rows are redrawn, so each row's play indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev894708.app1053564.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// The position is in the same units as the bar's maximum, which
					// refreshControls sets from getDuration. The same value is formatted for the
					// time label.
					int position = intent.getIntExtra("com.mivorio.dev894708.app1053564.extra.SEEK_POSITION", 0);

					progressBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev894708.app1053564.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the "no track" string. Otherwise, while the
				// service is stopped and a real title is shown, the new text is blanked. For
				// example, with a stopped service showing "Song A", an incoming "Song B" displays
				// as "".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev894708.app1053564.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev894708.app1053564.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title unchanged.
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev894708.app1053564.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Runs the cache sync while the cache service is bound: when it connects, and over a playlist
	 * that arrives from the manager later. A pass still running is cancelled first.
	 */
	private void syncCache()
	{
		if (cacheBound)
		{
			if (cacheTask != null)
			{
				// cancel(true) makes the old pass stop at its next isCancelled check in the loop,
				// so two passes do not keep updating the cache records together.
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			// The task reads every piece of state through this field, so it must be set before
			// execute starts doInBackground.
			cacheTask.activity = Audio612287.this;
			cacheTask.execute();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's broadcasts. LOADED adopts the playlist and saves it.
		 * NOT_LOADED asks for an expansion. EXPANDED adopts the playlist without saving, because
		 * expandPlaylist asks the manager to save after expanding. ERROR hides the refresh
		 * progress only when the failed step was the expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Must be computed before the playlist field is replaced, because isSamePlaylist()
				// compares against the old playlist. A service with no playlist counts as playing
				// this one, so it adopts the new one.
				boolean playingPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// The user's modes are read from preferences before the swap, so they replace
				// whatever modes the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the playlist over through a static getter, not an intent
				// extra. A null result means there is nothing to adopt, and the broadcast has no
				// effect.
				Playlist loadedPlaylist = Audio612287_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// This runs after the field has been replaced, so inside fixPlayingTrack the
					// field and its argument are the same object. It leaves the service alone when
					// the service holds a different playlist. Otherwise it sets the matching
					// current index on the new playlist and gives the playlist to the service.
					fixPlayingTrack(playlist);

					refreshPlaylistView();
					updateModeIcons();

					// Only the LOADED path saves here. savePlaylist publishes the playlist to the
					// manager before starting the SAVE request.
					savePlaylist();

					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					refreshControls();

					// refreshControls never starts the blinker, so a paused service on this
					// playlist has its blinking restarted here.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
					// The sync runs only while the cache service is bound. Otherwise the cache
					// connection callback starts it once the service connects.
					syncCache();
				}
			}
			else if ("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the playlist is rebuilt from the resource arrays
				// through an expansion, which also saves the result.
				expandPlaylist();
			}
			else if ("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Computed before the field is replaced, for the same reason as in the LOADED
				// branch.
				boolean playingPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio612287_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					fixPlayingTrack(playlist);

					refreshPlaylistView();
					updateModeIcons();

					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					syncCache();
				}

				// Runs even when getCurrentPlaylist returned null, so a finished expansion always
				// collapses the refresh progress.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status extra is not a CacheState name.
					CacheState playlistStatus = CacheState.valueOf(status);
					switch (playlistStatus)
					{
						// Saving and loading errors are matched but leave the screen as it is.
						// Only an expansion error collapses the refresh progress started by
						// expandPlaylist.
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that checks the cache records of the playlist items against the files on
	 * disk and against the playback service. A record flagged cached is unflagged if its file is
	 * missing. A DOWNLOADED record becomes cached when its file exists, or is reset to NONE when
	 * it does not. QUEUED items start downloading when downloads are allowed. Stale PLAYING or
	 * STREAMING marks become STOPPED. The result is a Boolean that tells onPostExecute whether to
	 * redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute. All reads go through this reference, not through the
		 * enclosing instance.
		 */
		Audio612287 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateCache = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// When the cache is not readable, isStillCached stays false for every record. Each
				// record flagged cached is then unflagged, and each DOWNLOADED record is reset to
				// NONE.
				boolean isCaching = ConnectivityCheck.isCacheReadable();
				boolean isDownloading = ConnectivityCheck.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, the current item falls back to
					// AudioItem.empty(). The play-state updates further down also require
					// isPlayingItem, so they are skipped in that case.
					boolean isPlayingItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingItem
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks isCancelled before each item, so a pass cancelled by
					// syncCache or onStop stops partway through. Null items are skipped.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.get(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// The cached flag is checked first. The DOWNLOADED state is only
							// looked at for records that are not yet flagged cached.
							if (cacheItem.cached)
							{
								boolean isStillCached = false;

								if (isCaching)
								{
									if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										isStillCached = file.exists();
									}
								}

								if (!isStillCached)
								{
									activity.cacheService.setCached(uri, false);
									updateCache = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								// This branch always reports a change: the record is either
								// promoted to cached or reset to NONE.
								boolean isStillCached = false;

								if (isCaching)
								{
									if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										isStillCached = file.exists();
									}
								}

								if (isStillCached)
								{
									activity.cacheService.setCached(uri, true);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								updateCache = true;
							}

							CacheItem.CacheState cacheState = cacheItem.status;

							// Queued items start downloading only when downloads are allowed. Live
							// streams and items that are not downloadable stay queued.
							if (isDownloading && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}

							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingItem || !isCurrent))
							{
								// A PLAYING or STREAMING mark on an item that is not the service's
								// current item, or on any item when the service plays another
								// playlist, is reset to STOPPED, so old play indicators disappear.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

								updateCache = true;
							}
						}

						// This runs whether or not the item has a cache record. The current item's
						// state comes from the service: STREAMING or PLAYING while playing, PAUSED
						// while paused. A stopped service leaves the record as it is.
						if (isPlayingItem && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}

								updateCache = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

								updateCache = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service, only the file checks run, and the play states
					// are left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.get(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached)
							{
								boolean isStillCached = false;

								if (isCaching)
								{
									if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										isStillCached = file.exists();
									}
								}

								if (!isStillCached)
								{
									activity.cacheService.setCached(uri, false);

									updateCache = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isStillCached = false;

								if (isCaching)
								{
									if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										isStillCached = file.exists();
									}
								}

								if (isStillCached)
								{
									activity.cacheService.setCached(uri, true);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								updateCache = true;
							}
						}
					}
				}
			}

			// Boxed so that onPostExecute can cast the Object result back to Boolean.
			return new Boolean(updateCache);
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Results of a cancelled pass are dropped. A pass that changed nothing does not redraw
			// the rows.
			if (isCancelled())
			{
				return;
			}

			Boolean updateCache = (Boolean) result;
			if (updateCache && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	////
	//// Variables
	////
	*/

	private static boolean defaultRetain = true;
	/**
	 * Static, so every instance shares one checker. isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The track info dialog's content. Every one of these fields is written to the instance state
	 * and restored in onCreate, so the dialog shows the same content after the activity is
	 * recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; it is null when no fetch is running. When the restored
	 * state holds an item, onCreate loads the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	InfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value skips the network fetch and shows only the item's
	 * own info. It is volatile, so a write from any thread is seen by the reads in isNewStreamUri.
	 */
	volatile String lastFailedStreamUri;

	private AudioCacheControl pendingState;
	/**
	 * When set, the first track is played once the service and the playlist are both available. It
	 * is cleared after it is acted on.
	 */
	private boolean autoPlayPending;

	/**
	 * Computed by Playlist.isExpandable from the track type and file arrays. It chooses between
	 * building the playlist directly and going through the manager, and it gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retaining;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that the refresh progress should start once the refresh menu item exists.
	 * updateRefreshAction sets it while the item is null, and onCreateOptionsMenu acts on it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True from the bindService call in onStart until onStop. It stops onStart from binding twice
	 * before the connection callback arrives, and it lets onStop unbind a bind that has not
	 * connected yet.
	 */
	private boolean bindPending = false;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
	 * of onServiceConnected or refreshPlaylistView handles it first resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	/**
	 * Display rotation read in onCreate. It stays -1 when there is no default display.
	 */
	private int rotation = -1;

	/**
	 * Flipped by each blinker tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * The same text the title view shows, kept even when the view is missing. It is saved across
	 * recreation and compared with the "no track" string before the title is overwritten.
	 */
	private String statusText;

	private int toolbarColor;
	boolean showingTrackInfo;
	int appNameId = -1;
	/**
	 * Created on the thread that constructs the activity. showTrackInfo and the fetch-failure
	 * paths post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * The chosen ringtone group and item position. They carry the request across the
	 * write-settings screen and the storage permission dialog. -1 means nothing is pending, and
	 * every outcome resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	/*
	////
	//// Member variables
	////
	*/
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, and also while the refresh item has been removed. While
	 * it is null, updateRefreshAction only records the request.
	 */
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * refreshControls looks this up again on every call, and onStop nulls it along with
	 * trackTitleView.
	 */
	private SeekBar progressBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: set in onStart
	 * and cleared in onStop. This is why onStart checks them before registering again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;


	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;

	/**
	 * Starting values only. applyThemeColors replaces them in onCreate, and again when the toolbar
	 * swatch arrives.
	 */
	private int accentColor = -536870913;
	private int defaultIconColor = -536870913;

	private boolean serviceBound = false;
	/**
	 * Each flag gates one context menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/*
	////
	//// Services and connections
	////
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Taken from the binder's weak reference, so it can be null even after connecting. onDestroy
	 * clears it.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// The service's playlist is reconciled with this activity's playlist on every connect.
		// After that, any pending autoplay runs.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// serviceRef.get() can yield null, which is why the code below checks audioService
			// before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshControls();

			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Make the time blink if we're paused
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Guarantee we're using the proper playlist
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// There are three cases. A service with no playlist or an empty one receives this
				// activity's playlist. A service on the same playlist keeps its own instance,
				// which the activity and the adapter then adopt, so both see one current index. A
				// service on another playlist is left alone.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				else if (playlist.isSamePlaylist(audioPlaylist))
				{
					playlist = audioPlaylist;
					audioService.errorCount = 0;
					audioService.setResumePending(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
					}
				}

				// An explicit track index takes priority over the pending flag. Both are cleared,
				// so each autoplay fires at most once. With no playlist yet, they wait for
				// refreshPlaylistView.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Called when the service's process is lost, not on unbindService. The old
			// audioService reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is used without a null check. selectFile and preload both return before
			// syncCache, so the sync pass starts after the cache file has been chosen.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile(AUDIO_CACHE_FILENAME);
			cacheService.preload(AUDIO_CACHE_PRELOAD);

			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// pendingState is dropped along with the binding.
			pendingState = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. stopBlinking stops the
	 * timer and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * While the service is playing, this reposts itself every 1000 ms on the progress bar. It
	 * stops on the first run that finds the service null or not playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (progressBar != null)
			{
				int position = audioService.getCurrentPosition();

				// A position of -1 means the service has no position yet. The bar receives -1,
				// which ProgressBar clamps to its minimum, and the label shows 0:00.
				if (position != -1)
				{
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					progressBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};


	/*
	////
	//// Overridden MivorioActivity methods
	////
	*/

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio612287_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// After the base class's delayed load, the banner is loaded again into the content ad
		// layout.
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen. If write access is now granted and an action
		// is pending, the flow continues with the storage permission check in
		// handleWritePermission. Otherwise the pending action is dropped. The result is always
		// passed on to the superclass.
		if (requestCode == REQUEST_WRITE_BACK)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingItemIndex != -1)
				{
					handleWritePermission(permissionRequestCode, pendingItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/*
	////
	//// Overridden Android Activity methods
	////
	*/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Wires up the controls, restores the dialog and title state, and reads the autoplay
		// extras. It then either asks the playlist manager for the playlist or builds the playlist
		// from resources. Binding to the services waits until onStart.
		super.onCreate(savedInstanceState);

		// Obtained before onStart registers any receiver with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Audio612287_activity_title);

		/*
		////
		//// Music Controls
		////
		*/
		ViewStub stub = findViewById(R.id.music_controls);
		// The music controls come from a ViewStub. Everything after this finds the controls by
		// their own ids.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updateControls switches their
		// visibility. The other buttons only need the click listener.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// Create the RecyclerView that holds the list of files
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a LinearLayoutManager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once, and used later to build the fallback share text.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getNameId(this);
		}

		// Restore saved state
		boolean shouldGetTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running when the state was saved makes the playlist load skip the
			// normal max age.
			shouldGetTrackInfo = trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// The restored title is shown at once, before any service broadcast arrives.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayPending = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Load/expand the playlist
		if (!Audio612287_PlaylistManager.isLoading(this))
		{
			// The manager is not already working, so this activity starts the work itself.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio612287_track_types, R.array.Audio612287_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Passes 0 instead of the normal max age while a track info dialog is showing or a
				// fetch was in progress.
				loadPlaylistFile((showingTrackInfo || shouldGetTrackInfo) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
			}
			else
			{
				// A playlist that is not expandable is built here directly from the four resource
				// arrays, with the modes from preferences, and shown immediately. The manager is
				// not involved.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.assetPath = PLAYLIST_ID;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio612287_track_files, R.array.Audio612287_track_titles, R.array.Audio612287_track_descriptions, R.array.Audio612287_track_types);
				resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The same id that expandPlaylist gives its builder.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; after recreation they were already
			// restored from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio612287_track_types, R.array.Audio612287_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio612287_PlaylistManager.isExpanding(this))
			{
				// refreshMenuItem is still null during onCreate, so this only sets
				// startProgressWhenReady for onCreateOptionsMenu to act on.
				updateRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show banner ad, if any
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		// Get the display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme. onToolbarSwatchReady
		// applies them again later with the swatch's accent color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it on
				// every showDialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both the OK button and cancelling clear showingTrackInfo, so a
								// recreated activity does not show the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			case DIALOG_RETRIEVING_TRACK_INFO:
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog stops the fetch and clears its item.
							// removeDialog makes the next showDialog build the dialog again, which
							// runs the fetch setup in onPrepareDialog again.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;

								removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
							}
						}
					}
				);

				dialog = progressDlg;
				break;
		}

		if (dialog != null)
		{
			return dialog;
		}
		else
		{
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, so the dialog content is rebuilt from the current trackInfo
		// fields each time it is shown.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled in unless the dialog is meant to be showing and its view has been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				// An empty or missing title shows the "no title" text instead.
				titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			View heading;
			View line;
			TextView field;

			// Each info section has a heading, a divider line and a text field. All three are
			// hidden when the value is empty, and shown with the text otherwise. For example, an
			// artist of "" hides the artist heading, line and field.
			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			field = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(trackInfoArtist);
					field.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			field = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(trackInfoAlbum);
					field.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			field = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(trackInfoYear);
					field.setVisibility(View.VISIBLE);
				}
			}

			// This section holds the stream status lines built by showTrackInfo. They are empty
			// for items that are not live streams.
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			field = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(trackInfoShoutcast);
					field.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			field = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (field != null)
					field.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(trackInfoDescription);
					field.setVisibility(View.VISIBLE);

					// The scroll is posted so that it runs after the dialog lays out its text.
					// trackInfoScrollY is either the saved value or 0 after a new fetch.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == DIALOG_RETRIEVING_TRACK_INFO)
		{
			// The progress dialog starts the actual fetch. With no item to fetch, a failure
			// runnable is posted instead.
			final AudioItem theItem = trackInfoItem;
			if (theItem == null)
			{
				if (handler != null)
				{
					handler.post(new TrackInfoFailedRunnable(this));
				}

				return;
			}

			if (theItem.type.isLiveStream())
			{
				// A stream whose uri matches lastFailedStreamUri, the last one that gave no info, skips
				// the network fetch and shows the basic item info instead.
				if (isNewStreamUri(theItem.uri))
				{
					trackInfoItem = theItem;

					// Live streams use RemoteInfoTask. Asset items use AssetInfoTask on an opened
					// descriptor, and other items use UrlInfoTask. Every task is stored in
					// trackInfoTask so that cancelling the dialog can stop it.
					RemoteInfoTask task = new RemoteInfoTask(new TrackInfoListener(this, theItem));
					trackInfoTask = task;

					String uri = theItem.uri;
					task.execute(new String[] { uri });
				}
				else
				{
					showTrackInfo(theItem, StreamInfo.empty());
				}
			}
			else
			{
				trackInfoItem = theItem;

				MetadataCallback listener = new MetadataTrackInfoCallback(this, theItem);

				if (theItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;

					try
					{
						String assetName = theItem.uri;
						// Asset path example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
						// A null or empty folder leaves the uri unchanged. PLAYLIST_ID is the
						// folder when there is no playlist.
						String folder = (playlist != null) ? playlist.audioFolder : PLAYLIST_ID;
						if (folder != null && !"".equals(folder))
						{
							assetName = folder + "/" + assetName;
						}

						// openFd throws an IOException for assets that cannot be opened this way,
						// and that exception is caught below.
						AssetFileDescriptor afd = getAssets().openFd(assetName);
						assetTask.execute(new AssetFileDescriptor[] {afd});
					}
					catch (IOException e)
					{
						e.printStackTrace();

						// The asset could not be opened, so the fetch state is cleared and the
						// title-only dialog is shown.
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new FallbackTrackInfoRunnable(this, theItem));
						}
					}
				}
				else
				{
					UrlInfoTask urlTask = new UrlInfoTask(listener);
					trackInfoTask = urlTask;

					String uri = theItem.uri;
					urlTask.execute(new String[] {uri});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar when sharing is enabled and removed
		// otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh
		// progress that was requested earlier starts now that the item exists.
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
		    menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the modes stored in preferences. SEQUENTIAL checks
		// "off", and any other shuffle mode checks "on". A repeat mode without its own case checks
		// "off".
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem shuffleModeSelectedItem = subMenu.findItem(itemId);
				if (shuffleModeSelectedItem != null)
				{
					shuffleModeSelectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;

				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatModeSelectedItem = subMenu.findItem(itemId);
				if (repeatModeSelectedItem != null)
				{
					repeatModeSelectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat entries change the mode only when a playlist exists. Otherwise
				// consumed stays false and the superclass receives the event.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.goto_current_track:
				consumed = true;

				// Scrolls to the current track, or shows a toast when no track is current.
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as a start-service intent carrying the service's own stop
					// action.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the playlist.
				// expandPlaylist starts the refresh progress.
				savePlaybackState();

				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			case (R.id.share):
			{
				String shareBody = "";
				// The service's title is used unless it is the "no track" text. The uri is
				// appended only for items whose isShareable() is true.
				if (audioService != null && audioService.isPrepared())
				{
					String curTitle = audioService.getNowPlayingText();
					if (curTitle != null && curTitle.length() > 0 && !curTitle.equals(getString(R.string.no_track)))
					{
						shareBody = getString(R.string.listening_to, curTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (shareBody.length() > 0)
						{
							shareBody += " ";
						}
						shareBody += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					// The service is not prepared, so the playlist's current item is described
					// instead. getNowPlayingText returns that description already wrapped in the
					// "listening to" text.
					shareBody = getNowPlayingText(currentItem);
				}

				if (shareBody.length() == 0)
				{
					// Example: when nothing gave any text, the message becomes the "listening to"
					// text with the app's name.
					shareBody = getString(R.string.listening_to, AppInfo.getName(Audio612287.this, appNameId));
				}

				shareText(shareBody);

				consumed = true;
				break;
			}
		}

		if (!consumed)
		{
			return super.onOptionsItemSelected(item);
		}
		else
		{
			return true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is running. onCreate treats its presence as a
		// pending fetch.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastFailedStreamUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while the dialog is showing.
		// Otherwise the key is not written, and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is being recreated for a configuration change. onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlaybackMode(this);

		// Both services are bound together, and only once per start. The playback bind intent
		// carries the START action and player type 0.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent intent = new Intent("com.mivorio.dev894708.app1053564.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a broadcast receiver to listen for status changes
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1053564.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev894708.app1053564.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev894708.app1053564.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev894708.app1053564.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev894708.app1053564.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register a broadcast receiver to listen for ringtone status changes
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev894708.app1053564.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register a broadcast receiver to listen for playlist manager status changes
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls in line with the service. If the service is not bound yet, the
		// controls show the "no track" state until onServiceConnected refreshes them.
		refreshControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react here. After an expansion the playlist is expanded again;
		// after a save it is reloaded with the normal max age. Any other manager status leaves the
		// playlist as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();

			CacheState status = Audio612287_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == CacheState.SAVED)
			{
				loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio612287_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Stops any cache pass that is still running, so its onPostExecute does not redraw a list
		// that is no longer visible.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Binds whose connection has not arrived yet are released too. Unbinding resets
		// bindPending so the next onStart binds again.
		if (serviceBound || bindPending)
		{
			unbindService(serviceConnection);
			serviceBound = false;
		}

		if (cacheBound || bindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		bindPending = false;

		// Unregister the broadcast receiver
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the ringtone broadcast receiver
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist manager broadcast receiver
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, so the next setTrackTitle and refreshControls look them up
		// again.
		trackTitleView = null;
		progressBar = null;

		// Collapses the refresh progress and clears startProgressWhenReady.
		hideRefreshProgress();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list's scroll position, the playback state and the current track to the
		// activity's preferences.
		savePlaybackState();

		retaining = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// The running info fetch is cancelled before the activity goes away, and its item is
		// dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		// The blinking posts itself again and again, holding the activity until stopped.
		blinker.stop();

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes are the context menu groups 1 to 3. On a grant, the matching ringtone
		// type is started for the item stored in pendingItemIndex. The pending values are cleared
		// for every code, including those passed to the superclass.
		switch (requestCode)
		{
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}


	/*
	////
	//// Interface(OnClickListener) methods
	////
	*/


	@Override
	public void onClick(View v)
	{
		// Dispatches the music control buttons by view id.
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		int trackIndex = -1;

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always gives this activity's playlist to the service, even if the service
				// was playing another one. It then starts the playlist's current track, or index 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, the service moves to the previous or next
			// track. Otherwise only the activity's playlist index moves and the rows redraw;
			// nothing starts playing.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new mode.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// with a toast for each.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}


	/*
	////
	//// Interface(OnItemClickListener) method
	////
	*/


	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}


	/*
	////
	//// Interface(OnItemContextMenuListener) method
	////
	*/


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Every entry uses the row position as its item id, so onContextItemSelected can recover
		// the position. The group id names the action.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.get(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(AUDIO_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs the device to report telephony.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}

		// The cache and player groups, each where its handler in onContextItemSelected acts.
		if (item != null && item.isDownloadable() && !item.type.isLiveStream())
		{
			menu.add(AUDIO_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(AUDIO_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
		}

		if (item != null && cacheService != null)
		{
			menu.add(AUDIO_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		}

		// The row is the playing track when the service holds the same playlist and this position
		// is its current index. If that track is paused, the menu offers "resume" under
		// AUDIO_GROUP_PLAY_NEW; otherwise it offers "play". Both entries end in playTrack.
		boolean playingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		if (playingTrack && audioService.isPaused())
		{
			menu.add(AUDIO_GROUP_PLAY_NEW, position, 0, R.string.audio_context_menu_resume);
		}
		else
		{
			menu.add(AUDIO_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
		}

		if (playingTrack)
		{
			menu.add(AUDIO_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
			menu.add(AUDIO_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
		}

		// "Go to start" is offered when the playback service is bound and either this row is the
		// playing track or the cache service is bound to store a position.
		if (audioService != null && (playingTrack || cacheService != null))
		{
			menu.add(AUDIO_GROUP_CLEAR_SEEK, position, 0, R.string.audio_context_menu_go_to_start);
		}

		if (item != null)
		{
			menu.add(AUDIO_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
		}
	}


	/*
	////
	//// Other public methods
	////
	*/


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row position. An id of -1 does not come from this activity's menu,
		// so it goes to the superclass.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			case CONTEXT_MENU_GROUP_RINGTONE:
				// Write-settings access is checked first, and handleWritePermission then checks
				// storage access. Without write access, a dialog offers the system settings
				// screen, and onActivityResult resumes from there.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						handleWritePermission(CONTEXT_MENU_GROUP_RINGTONE, position);
					}
					else
					{
						showWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						handleWritePermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
					}
					else
					{
						showWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						handleWritePermission(CONTEXT_MENU_GROUP_ALARM, position);
					}
					else
					{
						showWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
					}
				}
				break;

			case AUDIO_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem theItem = playlist.get(position);
					if (theItem != null)
					{
						boolean isLiveStream = theItem.type.isLiveStream();
						// The item is recorded and the progress dialog is shown. onPrepareDialog
						// then starts the fetch for that item.
						trackInfoItem = theItem;
						showDialog(DIALOG_RETRIEVING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem clickedItem = playlist.get(position);
						if (clickedItem != null)
						{
							// getNowPlayingText formats the chosen item, not the one that is
							// playing.
							String shareBody = getNowPlayingText(clickedItem);

							if (shareBody.length() == 0)
							{
								shareBody = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);

							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						}
						else
						{
							Toast.makeText(Audio612287.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio612287.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			default:
				switch (groupId)
				{
					case AUDIO_GROUP_PLAY:
					case AUDIO_GROUP_PLAY_NEW:
						playTrack(position);

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						break;

					case AUDIO_GROUP_PAUSE:
						if (audioService != null && playlist != null)
						{
							// Pause and stop act only when this row is the service's current
							// track. The error count and the resume-pending flag are reset before
							// the command is sent.
							boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (playingTrack)
							{
								audioService.errorCount = 0;
								audioService.setResumePending(false);

								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;

					case AUDIO_GROUP_CANCEL_DOWNLOAD:
						if (playlist != null && cacheService != null)
						{
							AudioItem theItem = playlist.get(position);
							if (theItem != null)
							{
								// Cancels by uri through the bound cache service. This entry is
								// only added to the menu while the cache service is bound.
								cacheService.cancelDownload(theItem.uri);
							}
						}
						break;

					case AUDIO_GROUP_STOP:
						if (audioService != null && playlist != null)
						{
							boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (playingTrack)
							{
								audioService.errorCount = 0;
								audioService.setResumePending(false);

								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;

					case AUDIO_GROUP_CLEAR_SEEK:
						if (audioService != null && playlist != null)
						{
							boolean cleared = false;

							// For the playing track, the service seeks to 0 and the cached
							// position is reset. For any other row, only the cached position is
							// reset. The rows redraw when either was done.
							boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (playingTrack)
							{
								audioService.errorCount = 0;
								audioService.setResumePending(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setPosition(playlist.getUri(position), 0);
								}
								cleared = true;
							}
							else if (cacheService != null)
							{
								cacheService.setPosition(playlist.getUri(position), 0);
								cleared = true;
							}

							if (cleared)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case AUDIO_GROUP_DOWNLOAD_AND_PLAY:
						if (playlist != null)
						{
							AudioItem theItem = playlist.get(position);
							if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream())
							{
								// Every PendingIntent gets a fresh request code from IdGenerator,
								// so a new one is not merged with an earlier PendingIntent whose
								// intent matches.
								int requestCode = IdGenerator.next();

								Playlist currentPlaylist = playlist;
								String trackTitle = theItem.title;

								// The play command is prepared in advance with the track index,
								// playlist id, manager prefix and title, plus a nested
								// PendingIntent that reloads the saved playlist file. The cache
								// service receives it to send once the download finishes.
								Intent playIntent = new Intent("com.mivorio.dev894708.app1053564.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
								{
									playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_MANAGER_PREFIX", Audio612287_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty())
								{
									playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.TITLE", trackTitle);
								}

								Intent loadIntent = Audio612287_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this,
										requestCode,
										playIntent,
										0);
								// When no PendingIntent is returned, a toast is shown and the
								// event is still reported as handled.
								if (pendingIntent == null)
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}

								if (cacheService != null)
								{
									// The bound cache service is called directly. Without a
									// binding, the same request goes out as a DOWNLOAD intent on
									// the application context, with AUTOPLAY set and the play
									// PendingIntent attached.
									cacheService.download(theItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", theItem.uri);
									downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(downloadIntent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
						}
						break;

					case AUDIO_GROUP_DOWNLOAD:
						if (playlist != null)
						{
							AudioItem theItem = playlist.get(position);
							if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream())
							{
								// Same pattern as download-and-play, but the fallback intent sets
								// AUTOPLAY to false and attaches no play command.
								if (cacheService != null)
								{
									cacheService.downloadFile(theItem.uri);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", theItem.uri);
									downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", false);

									startService(downloadIntent);
								}
							}
						}
						break;

					case AUDIO_GROUP_DELETE:
						if (playlist != null)
						{
							AudioItem theItem = playlist.get(position);
							if (theItem != null)
							{
								// Deletes the cached file by uri, through the binding or, without
								// one, through a DELETE intent.
								if (cacheService != null)
								{
									cacheService.deleteCachedFile(theItem.uri);
								}
								else
								{
									Intent deleteIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DELETE", null,
											this.getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", theItem.uri);

									startService(deleteIntent);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
		}

		return true;
	}


	/*
	////
	//// Protected and private methods
	////
	*/


	private boolean isNewStreamUri(String uri)
	{
		// True for any non-null uri that differs from lastFailedStreamUri. While
		// lastFailedStreamUri is null, every non-null uri counts as new, so the network fetch
		// runs.
		return (uri != null && !uri.equals(lastFailedStreamUri));
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23. On older releases write access counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony. Only a phone type of
		// PHONE_TYPE_NONE returns false, which hides the ringtone entry and makes startSetRingtone
		// refuse the ringtone type.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = (telMgr != null ? telMgr.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM);
		return (telMgr == null || phoneType != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showWriteSettingsPermission(int requestCode, int itemIndex)
	{
		// The pending action is stored before the dialog opens. OK sends the user to this
		// package's write-settings screen with REQUEST_WRITE_BACK. Cancel, the back key and any
		// other button clear the pending action.
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev894708.app1053564"));
								Audio612287.this.startActivityForResult(intent, REQUEST_WRITE_BACK);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								Audio612287.this.permissionRequestCode = -1;
								Audio612287.this.pendingItemIndex = -1;

								break;

							default:
								Audio612287.this.permissionRequestCode = -1;
								Audio612287.this.pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio612287.this.permissionRequestCode = -1;
						Audio612287.this.pendingItemIndex = -1;
					}
				});
	}

	private void handleWritePermission(int requestCode, int itemIndex)
	{
		// Records the pending action, then checks WRITE_EXTERNAL_STORAGE. With the permission
		// granted, the ringtone change starts at once and the pending action is cleared. Without
		// it, either a rationale dialog is shown or the permission is requested directly, and the
		// result arrives in onRequestPermissionsResult with the menu group as its request code.
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Check if we need to ask permissions
		boolean isPermissionGranted =
				(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED);

		if (!isPermissionGranted)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field's value at the time of the click, which
										// handleWritePermission set to this call's request code.
										ActivityCompat.requestPermissions(Audio612287.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										Audio612287.this.permissionRequestCode = -1;
										Audio612287.this.pendingItemIndex = -1;

										break;

									default:
										Audio612287.this.permissionRequestCode = -1;
										Audio612287.this.pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio612287.this.permissionRequestCode = -1;
								Audio612287.this.pendingItemIndex = -1;
							}
						});

				return;
			}

			// We can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		}
		else
		{
			// Yes, we do have permission.
			switch (requestCode)
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					startSetRingtone(itemIndex, Audio612287.RINGTONE_TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION:
					startSetRingtone(itemIndex, Audio612287.RINGTONE_TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_GROUP_ALARM:
					startSetRingtone(itemIndex, Audio612287.RINGTONE_TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void startSetRingtone(int position, int ringtoneType)
	{
		// The checks run in order: external storage mounted, a playlist exists, the position is
		// valid, the item is not a live stream, and telephony is present when the type is a
		// ringtone. The first check that fails shows a toast and stops.
		String extState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extState))
		{
			Toast.makeText(Audio612287.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(Audio612287.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.get(position) : null;
		if (selectedItem == null)
		{
			Toast.makeText(Audio612287.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedItem.type.isLiveStream())
		{
			Toast.makeText(Audio612287.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && (ringtoneType == RINGTONE_TYPE_RINGTONE))
		{
			Toast.makeText(Audio612287.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		// The item, its audio folder and the type are passed to SetRingtoneService, whose outcome
		// is broadcast to SetRingtoneReceiver.
		intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons, and it switches on the button id it receives.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;
		// Only the three RINGTONE_TYPE constants are accepted. Any other value throws
		// IllegalArgumentException, which also happens inside the error toasts of
		// startSetRingtone.
		switch (ringtoneType)
		{
			case RINGTONE_TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RINGTONE_TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(id);
	}

	private void loadPlaylistFile(long maxAgeMillis)
	{
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.action.LOAD", null, this, Audio612287_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	void showTrackInfo(final AudioItem theItem, final StreamInfo streamInfo)
	{
		// The fetch state is cleared at once. The dialog work is posted through the handler, so
		// the progress dialog is removed and the info dialog shown in one queued step.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_RETRIEVING_TRACK_INFO);

					String shoutcastInfo = "";

					// A null StreamInfo or the empty instance gives the item's title alone, and no
					// status lines.
					if (streamInfo == null || streamInfo == StreamInfo.empty())
					{
						trackInfoTitle = theItem.title;
					}
					else
					{
						String newline = System.getProperty("line.separator");
						// The song now playing is appended after a blank line, for example "Title" +
						// newline + newline + "Song".
						trackInfoTitle = (streamInfo.getSongTitle().length() > 0)
								? (theItem.title + newline + newline + streamInfo.getSongTitle())
								: theItem.title;

						// The status text has five lines joined by the platform line separator:
						// online or offline, current and unique listeners, peak listeners, max
						// listeners, and bitrate.
						shoutcastInfo = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}

					trackInfoShoutcast = shoutcastInfo;

					// Artist, album and year are always cleared here. Only the title, the
					// description and the stream status come from this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = theItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewStreamUri(theItem.uri);
				}
			});
		}
	}

	private void shareText(String body)
	{
		// Sends plain text to any app that handles ACTION_SEND. startActivity throws
		// ActivityNotFoundException when none exists.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);

		startActivity(shareIntent);
	}

	private String getNowPlayingText(AudioItem item)
	{
		// Examples: title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)".
		// An album "B" alone gives "Song (B)". With no title, the uri alone is used and the
		// shareable check is skipped. The result is always wrapped in the "listening to" text.
		String nowPlaying = "";
		String title = "";
		String artist = "";
		String album = "";
		String year = "";

		if (item != null)
		{
			title = item.title;
			if (title == null || title.length() <= 0)
			{
				String uri = item.uri;
				nowPlaying = ((uri == null || uri.length() <= 0) ? "" : item.uri);
			}
			else
			{
				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;

							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}

					title += ")";
				}

				// Items whose isShareable() is true also get their uri, after a space.
				if (item.isShareable())
				{
					nowPlaying = ((title.length() > 0) ? (title + " ") : title) + item.uri;
				}
				else
				{
					nowPlaying = title;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private void applyThemeColors(int newAccentColor)
	{
		// An accent of -1 means the color is taken from the toolbar theme's primary text color, so
		// the color value -1 itself cannot be applied through this path. When the theme does not
		// resolve, the previous accent is kept.
		if (newAccentColor == -1)
		{
			// Default theme colors--use resources
			int rscId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (rscId != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, rscId));
			}
		}
		else
		{
			accentColor = newAccentColor;
		}

		defaultIconColor = accentColor;

		// The icon color starts as the accent color and is replaced by the theme's secondary text
		// color when the theme resolves. Shuffle and repeat use it, and updateShuffleIcon and
		// updateRepeatIcon then tint whichever mode is active with the accent color.
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
		{
			defaultIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), accentColor);
		}

		ImageView imageView;
		TextView textView;

		imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
	{
		// A toolbar color of -1 leaves the control bar's background as it is. The accent color is
		// always applied again.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}


	private void refreshControls()
	{
		// Resyncs every control with the service. The seek bar is enabled and filled only while
		// the service is on this playlist; otherwise every control shows the "no track" state and
		// the rows redraw.
		progressBar = findViewById(R.id.seekbar);
		if (progressBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				progressBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// The bar's maximum is the track duration, so progress values and the
					// positions in POSITION_CHANGED broadcasts share the same scale.
					progressBar.setMax(audioService.getDuration());

					// The title is replaced only when its view has not been looked up yet or it
					// shows nothing or "no track", so an error text set by a broadcast stays
					// visible.
					if (trackTitleView == null
							|| (statusText == null || statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// While playing, the once-a-second progressUpdater loop is started.
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}

				// A new listener is attached on every refresh and replaces the previous one.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						// Only drags by the user seek, so calls to setProgress from code cause no
						// seek. The seek happens only while the service is on this playlist, but
						// the label follows the drag either way.
						if (!fromTouch || audioService == null)
						{
							return;
						}

						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				updateControls(audioService.isPlaying());
			}
			else
			{
				progressBar.setEnabled(false);
				progressBar.setProgress(0);

				updateControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updateControls(boolean playing)
	{
		// The pause button replaces the play button only when playing is true and the service is
		// on this playlist.
		boolean playAudio = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playAudio)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playAudio)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageView imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			// SHUFFLE only tints the icon with the accent color. Every other mode restores the
			// plain shuffle drawable with the default icon color.
			switch (shuffleMode)
			{
				case SHUFFLE:
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the plain repeat drawable,
			// both tinted with the accent color. OFF, and any mode without its own case, gets the
			// plain drawable with the default icon color.
			switch (repeatMode)
			{
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the saved state and the "no
		// track" comparisons always see the latest text.
		statusText = title;

		if (trackTitleView == null)
		{
			// trackTitleView is nulled in onStop and in playTrack, so it is found again on the
			// next call.
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTotalTimeText(String totalTimeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeText);
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev894708.app1053564.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored REPEAT_MODE name takes priority, with OFF as its default, and valueOf throws for
	 * a name that is not a RepeatMode. The playlist, the service and OFF are used only when no
	 * preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode, with the mode stored under PLAYLIST_MODE and SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Turning shuffle on shuffles this activity's playlist. The service's playlist is shuffled
		// as well only when it is a different instance, so a shared instance is not shuffled
		// twice.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !audioPlaylist.isSameInstance(playlist)))
			{
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showToast(String message)
	{
		// Empty or null messages show nothing. The single toast is created on first use and gets
		// its text replaced on each later call.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(Audio612287.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void stopBlinking()
	{
		// The blinker is stopped only once currentTimeView has been looked up, and the label is
		// then left visible.
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateRefreshAction()
	{
		// Expands the refresh item's action view when the item exists. Otherwise it records the
		// request, and onCreateOptionsMenu starts the progress later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		// Collapses the refresh action view and always clears the deferred start, so a later menu
		// creation does not start the progress again.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// False when there is no service or no playlist. The receivers and most controls check
		// this before acting on the service's state.
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Keeps the service's current track when it switches to the newly loaded playlist
	private void fixPlayingTrack(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepareComparison();

			// When the service's playlist is identical to the activity's, index matching is
			// skipped. A service on a different playlist returns here without any change.
			if (!servicePlaylist.isIdentical(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}

				// The service's index is reused when it still points at the service's current
				// item. Otherwise the item is looked up in the new playlist by item, then by uri.
				// Example: if index 3 is stale and the current item sits at 5 in the new playlist,
				// the new playlist's current index becomes 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The new playlist takes the service's playback state. The service is then switched to
			// the new playlist and its error count reset.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}

	private void playTrack(int position)
	{
		// The index is set on the playlist first. The item is then read through the adapter, so a
		// position without an item, or an activity without a bound service, starts nothing.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem theItem = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
		if (theItem != null)
		{
			if (audioService != null)
			{
				// The service receives this activity's playlist, and the play intent carries only
				// the track index.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setResumePending(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", position);
				startService(intent);

				trackTitleView = null;

				// If the service is not bound yet, it is bound with the play intent and the
				// connection callback refreshes the controls. Otherwise they are refreshed now.
				if (!serviceBound)
				{
					bindPending = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshControls();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist is published to the manager through the static setter before the SAVE
		// request starts, and the intent carries only the file name.
		Intent saveIntent = new Intent("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.action.SAVE", null, this, Audio612287_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio612287_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void expandPlaylist()
	{
		// The manager is seeded with an empty playlist that has the same asset path, modes and id
		// as a directly built one. The four resource array ids and the file name travel in the
		// intent, and the manager is asked to save once it has expanded the playlist. The
		// application context is used to start it.
		Intent expandIntent = new Intent("com.mivorio.dev894708.app1053564.Audio612287.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
				Audio612287_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.assetPath = PLAYLIST_ID;
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio612287_PlaylistManager.setCurrentPlaylist(builder.build());


		expandIntent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612287_track_files);
		expandIntent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612287_track_titles);
		expandIntent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612287_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612287_track_types);
		expandIntent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Starts the refresh progress, or defers it until the menu exists.
		updateRefreshAction();
	}

	private void refreshPlaylistView()
	{
		// Creates the adapter on the first call and only swaps its playlist on later calls. The
		// scroll position is restored from the activity's preferences, and then any pending
		// autoplay is handled.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// Specify an adapter
			PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612287);
			recyclerView.setAdapter(newAdapter);
		}
		else
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// An explicit index is consumed even when it is not played. Autoplay starts only if
			// the service is stopped, or paused on another playlist. For example, a service paused
			// on this same playlist keeps its paused track.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay starts only while the service is stopped, or while it is paused on
				// another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Without any autoplay request there is nothing more to do. Without a service, the
				// requests stay for onServiceConnected.
				return;
			}

			// Only reach here if we processed the autoplay/pending playlist stuff
			autoPlayPending = false;
		}
	}

	private void savePlaybackState()
	{
		// Saves state only once the list exists.
		if (layoutManager == null)
		{
			return;
		}

		// The first fully visible row is saved, with 0 when none is fully visible. Its key is the
		// one refreshPlaylistView reads when it restores the scroll.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
		{
			index = 0;
		}

		// These are the activity's own preferences, a separate file from the one getPrefs uses for
		// the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private static String getAnalyticsEvent()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
}
