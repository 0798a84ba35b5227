/*
 * Shows a playlist of audio tracks with a bar of player controls, and drives playback through a
 * bound AudioService and offline copies through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded and expanded by the Audio611719_PlaylistManager
 * service, whose local broadcasts return the result through PlaylistManagerReceiver. The player
 * reports state, position, title and errors by local broadcast to AudioServiceReceiver, which
 * updates the seek bar, title and play/pause buttons. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the activity's playlist and the service's. Both services
 * are bound and the three receivers registered in onStart, and all of them are released in onStop.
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
import android.media.RingtoneManager;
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

/**
 * Serves as its own click listener for the control buttons and as the row click and row
 * context-menu listener for the list; refreshPlaylistView passes this activity to the adapter for
 * all three roles.
 */
public class Audio611719 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getNameId, and it is passed to
	 * AppInfo.getName when the default share text is built.
	 */
	int accentColor = -1;

	/**
	 * Context-menu group id for the track info entry. It must differ from groups 1 to 4 and 11 to
	 * 19, because onContextItemSelected routes purely on the group id.
	 */
	static final int MENU_CONTEXT_TRACK_INFO = 6;

	/**
	 * Asset folder of the bundled tracks; used as the builder's assetPath and as the fallback
	 * folder when a track's asset is opened to read its metadata.
	 */
	private static final String ASSET_PATH = "Audio611719/playlist_1053564_894708_611719";
	/**
	 * Codes 1 to 3 serve twice: as context-menu group ids for ringtone, notification and alarm,
	 * and as the permission request codes that bring the same values back in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen; its result returns to onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Pending ringtone request: the kind (1 to 3) and the playlist position it applies to, kept
	 * across the settings screen and the permission dialog; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTargetCode = -1;

	private int toolbarColor;

	/**
	 * Replaced in onStart with the mode read from PodcastPreferences.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	private Playlist playlist;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private Toast toast = null;
	/**
	 * Placeholders until applyThemeColors derives the real tints from the toolbar theme or the
	 * swatch accent.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Last text given to setTrackTitle; kept even while the title view is missing, saved across
	 * recreation and compared against the no_track string to decide whether a title is showing.
	 */
	private String statusText;

	/**
	 * bindingInProgress is raised before bindService so that a second onStart does not bind again
	 * while the connection callback is still pending; serviceBound becomes true only in that
	 * callback.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private AudioService audioService;
	/**
	 * Feature switches that decide which context-menu entries and which share options are offered.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Kept so showRefreshProgress can expand its action view later; null when the menu is not
	 * built yet or the refresh entry was removed.
	 */
	private MenuItem refreshItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on each blink tick so the elapsed-time label alternates between shown and hidden.
	 */
	private boolean indicatorVisible = false;

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private AudioCacheControl serviceRef;
	/**
	 * Created afresh on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * True while the track info dialog (id 2) is up; saved so the dialog content survives
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose details are being fetched for the progress dialog (id 3); set before
	 * showDialog(3), cleared when the result or a failure arrives, and parcelled into the saved
	 * state.
	 */
	AudioItem trackInfoItem;
	InfoTask infoTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the description in the track info dialog, captured on save and restored
	 * after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Created on the thread that builds the activity; dialog changes are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stream URI whose status request last failed; isNewStreamUri compares against it so dialog 3
	 * does not query the same stream again. Saved under the key "LastBad7Html".
	 */
	volatile String lastFailedStreamUri;

	/**
	 * Whether the resource arrays describe a playlist that goes through the playlist manager
	 * (load, expand, save) rather than being built directly.
	 */
	private boolean playlistExpandable;

	private int displayRotation = -1;
	/**
	 * Track requested by the "AutoPlayTrack" intent extra, -1 for none. It is consumed by
	 * whichever comes second: the audio-service connection or refreshPlaylistView with a playlist
	 * present.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; onCreate sets it
	 * false.
	 */
	private boolean autoPlayPending;

	private LocalBroadcastManager broadcastManager;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Set when refresh progress is asked for before the menu item exists, so onCreateOptionsMenu
	 * can show it once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; set for playlists that the manager expands.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Cache-service connection: once connected it selects and preloads the cache data files, then
	 * starts a CacheSyncTask that reconciles cache records with this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service; get() returns it, and it is cast to the
            // cache service type.
            cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			
			// The cache file is selected before the preload, and both happen before the sync task
			// reads cache records.
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Audio611719_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio611719.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Only the bound flag and serviceRef are cleared; cacheService keeps pointing at the
			// service object.
			serviceRef = null;
		}
	};

	/**
	 * Audio-service connection: refreshes the controls, reconciles the service's playlist with
	 * this activity's and consumes any pending autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Controls are refreshed first so they match whatever the service was already doing
			// before any playlist is handed over.
			updatePlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases: an empty service receives this playlist; a service already holding the
			// same playlist has its instance adopted here; a service playing a different playlist
			// is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// Service isn't yet initialized - initialize with current playlist
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Adopting the service's instance means the current index and playback state
					// changed by the service are the ones the list shows.
					playlist = serviceList;
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				
				// Example: launched with AutoPlayTrack = 3 and the service connecting after the
				// playlist is built, track 3 starts here and the index is reset to -1 so
				// refreshPlaylistView does not start it again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are read from preferences rather than from the service so they reflect
			// the user's last choice.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Ticks driven by BlinkTimer; each tick sets the visibility from the flag and then flips it,
	 * so the elapsed time alternates while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and elapsed time once a second while the service is playing. The loop
	 * stops when playback stops, the service reference is null, or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();

				// A position of -1 is shown as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Reposts itself only while playing; updatePlayerUi starts the loop again when
					// playback resumes.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds the options menu: the share entry becomes an always-visible action icon or is
	 * removed, and the refresh entry is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered so progress can be shown on it; if progress was requested
		// before the menu existed, it is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);			
			
			if (startProgressWhenReady) {
				showRefreshProgress();
			}		
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands over to the MivorioActivity overload that takes the inflater as well.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        // Title reported with analytics events.
        return getString(R.string.Audio611719_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the activities that may serve as this screen's parent, read from a
		// resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * On return from the system write-settings screen, resumes the ringtone flow with the saved
	 * kind and position if the permission is now held, and otherwise drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				// Both codes must still be set; a request already cleared is not resumed.
				if (permissionRequestCode != -1 && permissionTargetCode != -1) {
					requestRingtonePermission(permissionRequestCode, permissionTargetCode);
				}
			} else {
				permissionRequestCode = -1;
				permissionTargetCode = -1;
			}
			break;
		}

		// The base class receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar and the shuffle and repeat indicators. Play, pause and stop are sent
	 * to the service as intents through startService rather than as direct method calls.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;

		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				// The activity's playlist is pushed to the service before play. Example: current
				// index 2 sends TRACK_INDEX 2; with no playlist the index stays 0.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				i.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", index);
				i.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());					
				startService(i);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());					
				startService(i);
			}
			break;

		// When the service is playing this playlist, prev and next go through it; otherwise only
		// the highlighted row moves and the rows are redrawn, without starting playback.
		case R.id.prev:
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());					
				startService(i);
			} else {		
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
				}
			}
			break;

		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());					
				startService(i);
			} else {		
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
				}
			}
			break;

		case R.id.indicator_shuffle:
			// Toggles between the two shuffle modes and shows a toast naming the new one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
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
			break;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to an adapter position, are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's long-press menu. The group id names the action and the item id carries the
	 * row position, so onContextItemSelected reads the position back from getItemId. Example: a
	 * long press on row 5 adds entries whose item id is 5.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.get(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only when the device has a phone radio.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(REQUEST_RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(REQUEST_NOTIFICATION_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(REQUEST_ALARM_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Groups 11 to 19 are offered where their handlers in onContextItemSelected act.
			if (item != null) {
				// Download entries are offered only for downloadable items that are not live
				// streams.
				if (item.isDownloadable() && !item.type.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (cacheService != null) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
				// True only when the service holds this playlist and this row is its current
				// track.
				boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
				if (isCurrent) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				// Go-to-start needs either the service's current track, which can seek, or the
				// cache service, which can reset a stored position.
				if (audioService != null && (isCurrent || cacheService != null)) {
					menu.add(18, position, 0, R.string.audio_context_menu_go_to_start);
				}
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Routes a context-menu choice by group id; the item id is the playlist position. Features
	 * that are switched off break out of the switch and still return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		
		// -1 means the entry carries no row position and belongs to the base class.
		if (index == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		case MENU_CONTEXT_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The progress dialog is shown first; onPrepareDialog for id 3 starts the
					// fetch for this stored item.
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;

		case REQUEST_RINGTONE_PERMISSION:
			if (!ringtoneEnabled) break;

			// With write-settings access already held, the flow goes straight to the storage
			// permission step; otherwise the user is asked to grant write-settings access first,
			// and onActivityResult resumes the flow.
			if (canWriteSettings()) {
				requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, index);
			} else {
				requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
			}
			return true;

		case REQUEST_NOTIFICATION_PERMISSION:
			if (!notificationEnabled) break;

			if (canWriteSettings()) {
				requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, index);
			} else {
				requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
			}
			return true;

		case REQUEST_ALARM_PERMISSION:
			if (!alarmEnabled) break;

			if (canWriteSettings()) {
				requestRingtonePermission(REQUEST_ALARM_PERMISSION, index);
			} else {
				requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
			}
			return true;

		// Shares text about the chosen row; when getNowPlayingText returns an empty string, a line
		// built from the app name is used instead.
		case 4: {
			if (!shareEnabled) break;

			String text = "";
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);
				if (audioItem != null) {
					text = getNowPlayingText(audioItem);
					if (text.length() == 0) {
						// Default sharing text
						text = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
					}					
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return true;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			return true;
		}

		// Download-and-play: a play intent for this row is wrapped in a PendingIntent that the
		// cache service fires once the file is downloaded.
		case 11: { // Cache item for offline play, then play it
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Every PendingIntent here takes a fresh request code from IdGenerator, so one
					// with the same action but different extras does not match and reuse an
					// earlier one.
					int requestCode = IdGenerator.next();
					Playlist list = playlist;
					String title = audioItem.title;
					Intent intent1 = new Intent("com.mivorio.dev894708.app1053564.audio.action.PLAY", null, this, AudioService.class);
					intent1.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", index);
					intent1.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
					if (list != null) {
						intent1.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_ID", list.id);
					}
					intent1.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_MANAGER_PREFIX", Audio611719_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent1.putExtra("com.mivorio.dev894708.app1053564.extra.TITLE", title);
					}
					// A second PendingIntent lets the player reload this playlist's JSON file
					// through the manager before playing.
					Intent intent2 = Audio611719_PlaylistManager.createLoadIntent(this, "Audio611719_playlist.json");
					intent1.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent1, 0);
					if (pendingIntent != null) {
						// Start the cache service and get it to cache the requested item
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							intent1 = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", audioItem.uri);
							intent1.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", true);
							intent1.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent1);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}						
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;
		}

		// Download only; when started by intent, AUTOPLAY is false and no play intent is attached.
		case 12: // Cache file for offline play
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(audioItem.uri);						
					} else {
						Intent intent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", false);				
						startService(intent);						
					}
				}
			}
			return true;

		case 13:
			// Cancelling needs the bound service; there is no intent fallback.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.get(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);					
				}
			}
			return true;

		// Deletes the cached copy, either directly or by a DELETE intent when the cache service is
		// not bound.
		case 19: // Delete cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);					
					} else {
						Intent intent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", audioItem.uri);						
						startService(intent);						
					}
				}
			}
			return true;

		// Play and resume both go through playTrack at this position.
		case 14:
		case 15:
			playTrack(index);		
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			if (audioService != null && playlist != null) {
				// Pause acts only if the service holds this playlist and the row is its current
				// track; otherwise nothing happens.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index) : false;
				if (isCurrent) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());					
					startService(i);
				}
			}
			return true;

		case 17:
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index) : false;
				if (isCurrent) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());					
					startService(i);
				}
			}
			return true;

		// For the current track the service seeks to 0 and the stored cache position is reset; for
		// any other row only the cache position is reset, and only when the cache service is
		// bound. Rows are redrawn if either happened.
		case 18: // Resume from start
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index) : false;
				boolean reset = false;
				if (isCurrent) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(index), 0);
					}
					reset = true;
				} else if (cacheService != null) {
					cacheService.setPosition(playlist.getUri(index), 0);
					reset = true;
				}
				if (reset) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
		// Reached only by the break of a feature that is switched off.
		return true;
	}
	
	/**
	 * Sets up the controls, the list, the saved dialog state and the playlist, choosing between
	 * building it from resources and asking the manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio611719_activity_title);

		// Set up the music controls toolbar
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout, not one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			// With no inflated view the stub is hidden instead.
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}		

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// The list view must exist in the layout; setHasFixedSize follows right after without a
		// null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getNameId(this);
		}

		// True when the restored state shows the track info dialog or a pending fetch; it keeps
		// the playlist load from applying a maximum age.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title shown before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		final Intent i = getIntent();
		if (i != null) {
			// -1 when the launching intent carries no autoplay request.
			autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load the playlist if required
		if (!Audio611719_PlaylistManager.isLoading(this)) {
			// Playlist manager not started yet
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio611719_track_types,
					R.array.Audio611719_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; when track info is
				// being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// A plain playlist is built at once from the resource arrays, with the stored
				// shuffle and repeat modes and the activity's class name as its id.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.assetPath = ASSET_PATH;
				playlistBuilder = playlistBuilder.fromResources(this,
						R.array.Audio611719_track_files,
						R.array.Audio611719_track_titles,
						R.array.Audio611719_track_descriptions,
						R.array.Audio611719_track_types);

				playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.id = getClass().getName();

				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation the flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio611719_track_types,
						R.array.Audio611719_track_files);
			}
			// If the manager is still expanding, progress is shown again.
			if (Audio611719_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the tints to come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Both OK and cancel mark the dialog as closed, so it is not reshown
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {				
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			// Progress dialog to give time for the track info request to be
			// served.
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			// Cancelling aborts the fetch and removes the dialog, so the next showDialog(3) builds
			// a new one and onPrepareDialog starts a new fetch. It does nothing when no fetch is
			// running.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again once the base class signals a delayed ad load.
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled so its callback does not act on a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// The blinking posts itself again and again, holding the activity until stopped.
		blinker.stop();

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Shuffle entries set handled to false, so the base class also
	 * receives them; repeat entries do so only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			// The list position is saved before expansion replaces the playlist.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());					
				startService(i);
			}
			break;

		case R.id.share: {
			String text = "";
			// Before the service is prepared, the text comes from the playlist's current row;
			// afterwards it comes from the service's now-playing text, skipping the no_track text,
			// plus the item URI when shareable.
			if (audioService == null || !audioService.isPrepared()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
			} else {
				String audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, audioTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					if (text.length() > 0) text += " ";
					text += audioItem.uri;
				}
			}
			if (text.length() == 0) {
				// Default sharing text
				text = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}

		default:
			handled = false;
			break;
		}

		// Unhandled items fall through to the base class.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the top visible row and the playback state each time the screen loses focus.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills the dialog before it is shown. For id 2 every section with an empty value has its
	 * heading, divider and text hidden; for id 3 it starts the fetch that suits the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle == null || trackTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackTitle);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would be clamped at the top.
							scrollView.post(new Runnable() { 
								@Override
							    public void run() { 
							        scrollView.scrollTo(0, trackInfoScrollY);
							    } 
							});							
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// The item is read once into a local, because trackInfoItem is cleared by the failure
			// paths and by showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) { // Live stream
					// Only request the stream status if the last request for it didn't fail
					if (!isNewStreamUri(item.uri)) {
						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					trackInfoItem = item;
					// Live streams query the stream server for status; the listener receives the
					// activity and the item.
					RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio611719StreamInfoListener(this, item));
					infoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				} else {
					trackInfoItem = item;

					final MetadataCallback callback = new Audio611719MetadataCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String location = item.uri;
							// Example: audioFolder "a" and item uri "b.mp3" open "a/b.mp3"; with
							// no playlist ASSET_PATH is the folder, and an empty folder leaves the
							// uri as it is.
							String folder = (playlist != null) ? playlist.audioFolder : ASSET_PATH;
							if (folder != null && !"".equals(folder)) {
								location = folder +"/"+ location;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio611719TitleOnlyRunnable(this, item));
							}
						}
					} else {
						// Non-asset tracks are read from their URI by UrlInfoTask.
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						infoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Error occurred
				if (handler != null) {
					// Without an item a failure runnable is posted instead of a fetch.
					handler.post(new Audio611719TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes a ringtone, notification or alarm request once storage access is granted, using
	 * the saved position. The pending codes are cleared on every path, including denial and other
	 * codes.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							setRingtoneFromItem(permissionTargetCode, RingtoneManager.TYPE_RINGTONE);
					}
                    break;

            case REQUEST_NOTIFICATION_PERMISSION:
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							setRingtoneFromItem(permissionTargetCode, RingtoneManager.TYPE_NOTIFICATION);
					}
                    break;

            case REQUEST_ALARM_PERMISSION:
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							setRingtoneFromItem(permissionTargetCode, RingtoneManager.TYPE_ALARM);
					}
                    break;

            default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

			permissionRequestCode = -1;
			permissionTargetCode = -1;
    }

	/**
	 * On returning to the screen, an expandable playlist is expanded again if the manager last
	 * reported EXPANDED, or reloaded with a one-day maximum age if it reported SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			final CacheState status = Audio611719_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			} else if (status == CacheState.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}			
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being kept across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the track info dialog state and menu flags. The scroll offset is read from the view
	 * only while the dialog is showing; otherwise the last value is left out.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services once and registers the three local receivers, each guarded so a repeated
	 * onStart does not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlaybackMode(this);
	
		// One flag guards both binds, so the two services are bound together.
		if (!serviceBound && !bindingInProgress) {						
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev894708.app1053564.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type
			// travel with the bind intent.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}		
		if (audioServiceReceiver == null) {
			IntentFilter actions = new IntentFilter("com.mivorio.dev894708.app1053564.broadcast.STATE_CHANGED");
			actions.addAction("com.mivorio.dev894708.app1053564.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actions.addAction("com.mivorio.dev894708.app1053564.broadcast.POSITION_CHANGED");
			actions.addAction("com.mivorio.dev894708.app1053564.broadcast.TRACK_CHANGED");
			actions.addAction("com.mivorio.dev894708.app1053564.broadcast.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, actions);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter actions = new IntentFilter("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_SET");
			actions.addAction("com.mivorio.dev894708.app1053564.SetRingtoneService.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, actions);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter actions = new IntentFilter("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actions.addAction("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actions.addAction("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actions.addAction("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actions.addAction("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, actions);
			}
		}

		// The controls are refreshed now, even before the connection callback arrives.
		updatePlayerUi();
	}


	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and unregisters all receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio611719_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}			
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// audioService keeps its reference after unbinding; only onDestroy clears it. Binds whose
		// connection has not arrived yet are released too.
		if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
		}
		if (cacheServiceBound || bindingInProgress) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		bindingInProgress = false;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The views are dropped so progressUpdater stops at the null check and updatePlayerUi
		// finds them again on the next start.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A color of -1 means no swatch was found; the control bar background is then left as it is,
	 * but the tints are still recomputed from the accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Gate for most UI updates: true only when the service holds the same playlist as this
	 * activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= 23) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * Preference file shared by the shuffle and repeat settings.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev894708.app1053564.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the repeat mode from preferences, defaulting to OFF. valueOf never returns null and
	 * throws on an unknown name, so the playlist and service fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffle = audioService.getShuffleMode();
				} else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffle;
	}

	/**
	 * Builds the share line. Example: title "Song", album "A", no artist, year "1999" gives "Song
	 * (A, 1999)"; a shareable item adds a space and its URI. A missing title falls back to the
	 * URI; either way the text goes into the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String audioTitle = "";		
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String text = audioItem.album;
				if (text != null && text.length() > 0) {
					hasAlbum = true;
				}
				text = audioItem.artist;
				if (text != null && text.length() > 0) {
					hasArtist = true;
				}
				text = audioItem.year;
				if (text != null && text.length() > 0) {
					hasYear = true;
				}
				audioTitle = audioItem.title;
				if (hasAlbum || hasArtist || hasYear) {
					audioTitle += " (";
					if (hasAlbum) {
						audioTitle += audioItem.album;
						if (hasArtist) audioTitle += ", "+ audioItem.artist;
						if (hasYear) audioTitle += ", "+ audioItem.year;
					} else {
						if (hasArtist) {
							audioTitle += audioItem.artist;
							if (hasYear) audioTitle += ", "+ audioItem.year;
						} else {
							if (hasYear) audioTitle += audioItem.year;
						}
					}
					audioTitle += ")";
				}
				if (audioItem.isShareable()) {
					if (audioTitle.length() > 0) {
						audioTitle += " ";
					}
					audioTitle += audioItem.uri;
				}
			} else {
				String alternative = audioItem.uri;
				if (alternative != null && alternative.length() > 0) {
					audioTitle = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, audioTitle);
	}

	/**
	 * Asks the manager to load this playlist's JSON file; the maximum age in ms travels as an
	 * extra.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.action.LOAD", null, this, Audio611719_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", "Audio611719_playlist.json");
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() +"_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value; callers pass
	 * only the three types.
	 */
	private String getRingtoneTypeName(int type) {
		int res = 0;

		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: "+ type);
		}

		return getString(res);
	}

	/**
	 * A null URI counts as not new, so a live stream without a URI gets empty info at once.
	 */
	private boolean isNewStreamUri(String location) {
		return location != null && !location.equals(lastFailedStreamUri);
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks the file at the path
	 * the service reports.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Without a telephony service the device counts as having a phone.
	 */
	private boolean isPhoneAvailable() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Selects the row and, when the adapter has an item there and the service is known, hands the
	 * playlist to the service and sends a play intent. Nothing is sent to the service otherwise.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the title view makes updatePlayerUi take the new now-playing text.
			titleView = null;

			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls later.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Second step of setting a sound: checks storage permission. If it is held, the sound is set
	 * at once and the pending codes are cleared; otherwise the system request, with an explanation
	 * first when the platform asks for one, hands over to onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int targetCode) {
		permissionRequestCode = requestCode;
		permissionTargetCode = targetCode;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio611719.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTargetCode = -1;
							break;

						default:
							permissionRequestCode = -1;
							permissionTargetCode = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTargetCode = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				setRingtoneFromItem(targetCode, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				setRingtoneFromItem(targetCode, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_PERMISSION:
				setRingtoneFromItem(targetCode, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			permissionRequestCode = -1;
			permissionTargetCode = -1;
		}
	}

	/**
	 * First step when write-settings access is missing: confirms with the user, then opens the
	 * system screen for this package under code 50 so onActivityResult can continue.
	 */
	private void requestWriteSettingsPermission(int requestCode, int targetCode) {
		permissionRequestCode = requestCode;
		permissionTargetCode = targetCode;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev894708.app1053564"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					permissionTargetCode = -1;
					break;

				default:
					permissionRequestCode = -1;
					permissionTargetCode = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {					
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTargetCode = -1;
			}
		});
	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays and save it afterwards. It
	 * hands over a playlist carrying only the modes, asset path and id, and shows progress until
	 * EXPANDED, ERROR_EXPANDING or onStop hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611719_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.assetPath = ASSET_PATH;
		playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio611719_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611719_track_files);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611719_track_titles);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611719_track_descriptions);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611719_track_types);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", "Audio611719_playlist.json"); 
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use, restores the saved
	 * scroll position and then consumes any pending autoplay request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio611719));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				// Start the list at the saved position
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				// Only start the requested track if the player isn't busy with another playlist
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service paused on this same playlist leaves it paused, and the
				// request is dropped all the same.
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(autoPlayIndex);					
				}				
				autoPlayIndex = -1;				
			} else {
				if (!autoPlayPending) {
					// Nothing pending, so autoPlayPending stays as it is.
					return;
				}
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state and current index; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}	

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}		
	}

	/**
	 * Checks, in order, mounted storage, a valid position, a non-live item and a phone radio for
	 * ringtones, and shows a toast for the first that fails; otherwise hands the item, folder and
	 * type to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;

			if (playlist.isValidIndex(position)) {
				audioItem = playlist.get(position);
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
				intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies a repeat mode to the service, the playlist, the indicator and preferences; a null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to both playlists, reshuffling when it is SHUFFLE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is shuffled only when it is a different instance; when it was
			// adopted in onServiceConnected the single shuffle above already covers it.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isSameInstance(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}		
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * One listener serves both buttons; the which argument tells OK from cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Without a menu item yet, the request is remembered for onCreateOptionsMenu; otherwise the
	 * item's action view is expanded.
	 */
	private void showRefreshProgress() {
		startProgressWhenReady = refreshItem == null;		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * One Toast is reused, so a quick series of mode changes replaces the text instead of queueing
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler swaps the progress dialog for the info
	 * dialog, resetting its scroll to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	// Fills the track info dialog fields; stream details are only shown for live stream metadata
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String text;
		// Stream details are built only for a StreamInfo other than the shared empty instance,
		// compared by identity. A non-zero status reads as online, and a song title is added below
		// the track title after a blank line.
		if (info != null && info != StreamInfo.empty()) {
			String line = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackTitle = item.title + line + line + info.getSongTitle();
			} else {
				trackTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			// Get the status
			if (info.status != 0) {
				sb.append(getString(R.string.metadata_status_online));
			} else {
				sb.append(getString(R.string.metadata_status_offline));
			}
			sb.append(line);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(line);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(line);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(line);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			text = sb.toString();
		} else {
			trackTitle = item.title;
			text = "";
		}
		// Artist, album and year are blanked, so onPrepareDialog hides those sections.
		trackShoutcast = text;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	// Hands a newly loaded playlist to the audio service, keeping the playing track selected
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Before the new list replaces the service's, it is pointed at the track the service is
		// playing and given the service's state. A service list for a different playlist returns
		// early and is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Called before the comparisons below.
				Playlist.prepareComparison();
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					// The stored index is trusted only if it still holds the playing item.
					// Example: the item was at 4 and the new list has it at 6, so indexOf returns
					// 6; if it is not found by item, it is searched for by URI.
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.get(trackIndex), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = newPlaylist.indexOf(track);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * A color of -1 takes the toolbar theme's primary text color; any other value is used as is.
	 * The inactive tint is the theme's secondary text color derived from it, and shuffle and
	 * repeat start with it until their indicators are updated.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Rebuilds the controls from the service: when it plays this playlist they are enabled and
	 * filled, otherwise they are reset to 0:00 with the no_track title and the rows are redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached or the status text
					// is missing or shows no_track.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Set on every refresh, replacing the earlier listener; a drag seeks only when the
				// service is playing this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {				
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);				
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");			
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager before the SAVE intent, which carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.action.SAVE", null, this, Audio611719_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", "Audio611719_playlist.json");
		Audio611719_PlaylistManager.setCurrentPlaylist(playlist);		
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Acts only when the time view exists, and makes it visible again since a tick may have
		// left it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Shows pause only while the service is playing this playlist; otherwise play is shown.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon with the active tint, ALL_TRACKS the plain icon with the
	 * active tint, and OFF the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = findViewById(R.id.indicator_repeat);

		if (iv != null) {
			switch (mode) {
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				// This call replaces the primary-color filter set on the line before.
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:				
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageView iv = findViewById(R.id.indicator_shuffle);

		if (iv != null) {
			switch (mode) {
			case SHUFFLE:
				// SHUFFLE only changes the tint and keeps the icon already shown.
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies player broadcasts to the controls; all of them are ignored unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev894708.app1053564.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.STATE");
					intent.getIntExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
					// The state extra must be an AudioService.PlaybackState name, because valueOf throws
					// on null or any other string.
					switch (AudioService.PlaybackState.valueOf(stateText)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						} 
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Stopped:
						if (seekBar == null) {
							// onStop clears seekBar, so it is looked up again here.
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A real title is blanked once playback stops, while the no_track text
						// stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
					}
					// Rows are redrawn after every state change so the row markers follow the
					// player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev894708.app1053564.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev894708.app1053564.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev894708.app1053564.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String audioTitle = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; a real title arriving after a stop is blanked
					// unless the status still shows no_track.
					if (audioTitle == null || audioTitle.length() == 0) {
						audioTitle = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								audioTitle = "";
							}
						}
					}
					setTrackTitle(audioTitle);
				} else if ("com.mivorio.dev894708.app1053564.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev894708.app1053564.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}		
		}
	}

	/**
	 * Runs on a background thread over the activity's fields: it reconciles cache records with
	 * files on disk and writes the current track's play status, then redraws the list if anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio611719 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheReadable = ConnectivityCheck.isCacheReadable();
				boolean downloadAllowed = ConnectivityCheck.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist playing, currentItem is AudioItem.empty(), and the
					// isCurrentList checks below exclude every row.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int n = 0; n < size && !isCancelled(); n++) {
						AudioItem item = activity.playlist.get(n);
						if (item == null) continue;
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								// A record marked cached whose file is missing or unreadable is
								// unmarked; a DOWNLOADED record is marked cached if its file
								// exists and reset to NONE if not.
								if (!(cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.cacheService.setCached(uri, false);
									updated = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setCached(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheState status = cacheItem.status;
							// Queued downloads start only when ConnectivityCheck allows it;
							// PLAYING or STREAMING records that no longer match the current track
							// become STOPPED.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentItem)) {
								// Cached item no longer being played
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isCurrentList && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}	
				} else {
					int size = activity.playlist.size();
					for (int n = 0; n < size && !isCancelled(); n++) {
						AudioItem item = activity.playlist.get(n);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								if (!(cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.cacheService.setCached(uri, false);
									updated = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setCached(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// The list is redrawn only for a run that was not cancelled and changed something.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Receives the two ringtone service results; neither action changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev894708.app1053564.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	/**
	 * Takes in results from the playlist manager. LOADED and EXPANDED replace the playlist with
	 * the manager's copy, NOT_LOADED starts an expansion and ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the new list goes to the service only
				// if it had none or held the old version of this playlist.
				boolean switchToNewPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist loadedPlaylist = Audio611719_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded list takes the modes stored in preferences rather than the ones
					// saved with it.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back through the manager at once.
					savePlaylist();
					if (switchToNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					
					updatePlayerUi();
					// A paused player holding this playlist starts the blinking again.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}					
				}
			} else if ("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean switchToNewPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist loadedPlaylist = Audio611719_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (switchToNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev894708.app1053564.Audio611719.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on an unknown status name; loading and saving errors change
					// nothing here.
					switch (CacheState.valueOf(status)) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
						
					case ERROR_LOADING:
					case ERROR_SAVING:
						return;

					default:
						return;
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
