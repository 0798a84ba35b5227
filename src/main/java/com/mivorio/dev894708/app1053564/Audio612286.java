/*
 * Shows one playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps each row's download and cache state in line through a bound
 * AudioCacheService. If the playlist is not expandable it is built at once from string-array
 * resources. Otherwise a playlist manager service loads or expands it and reports back by local
 * broadcasts, which PlaylistManagerReceiver turns into the playlist field, the adapter and the
 * service's playlist. onStart binds both services and registers three local receivers, and onStop
 * saves, cancels the cache sync, unbinds and unregisters, so bindings and receivers live only
 * between those calls. Setting a track as a ringtone, notification or alarm sound passes through
 * write-settings and storage permission steps, with pendingSoundType and pendingItemIndex carrying
 * the request between them.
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

public class Audio612286 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog; the progress dialog fetches the info and the second one shows it.
	 */
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	static final int TRACK_INFO_DIALOG = 2;

	private static boolean sharedFlag = true;

	// Per-activity parent checker.
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set in onCreate; every receiver is registered and unregistered through it, so it must exist
	 * before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Inflated when TRACK_INFO_DIALOG is first created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position. Null until that dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track info dialog shows. showTrackInfo and the info
	 * helpers fill them, onPrepareDialog reads them on each show, and they go through the
	 * saved-state bundle so the dialog can be rebuilt after a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while an info fetch is pending for this item. It is saved as a parcelable, so after
	 * a restart onPrepareDialog starts the fetch again, and onCreate then loads the playlist with
	 * age 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interrupt and clear it.
	 */
	InfoTask trackInfoTask;
	/**
	 * Volatile, so a write from another thread is seen here. isNewStreamUri compares a live
	 * stream's uri with it, and an equal uri skips the remote query. It is kept across restarts
	 * under "LastBad7Html".
	 */
	volatile String lastFailedStreamUri;
	/**
	 * True when the track arrays call for the manager to load or expand the playlist; onRestart
	 * reloads and onStop saves only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, updatePlaylistView and onServiceConnected start track 0
	 * once and clear it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set true when a configuration instance is retained and false again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing. It is saved in
	 * the bundle and compared with the no_track string to decide whether the title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; startRefreshAnimation then records a
	 * requested animation in refreshAnimating so the menu can start it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh action in the options menu; it is set for expandable playlists and saved
	 * across restarts.
	 */
	private boolean refreshable;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the view
	 * only while it is set.
	 */
	boolean showingTrackInfo;

	private AudioCacheControl playbackController;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the app name resource id has not been looked up yet; onCreate resolves it once.
	 */
	int appNameId = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * -1 in both means no pending request. The sound type is 1, 2 or 3 (ringtone, notification,
	 * alarm) and also serves as the permission request code.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;
	private Playlist playlist;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the visible one instead
	 * of queuing another.
	 */
	private Toast toast = null;
	private int swatchColor;
	/**
	 * Placeholders until applyThemeColor replaces them with theme or swatch colors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * binding is set when bindService is called and playerBound when the connection arrives.
	 * onStart checks both so no second bind starts while one is pending, and onStop resets both.
	 */
	private boolean playerBound = false;
	private boolean binding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from info callbacks do their dialog and view work on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private AudioService audioService;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
	 * once, in updatePlaylistView or onServiceConnected, and reset to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one cache sync runs: syncCache cancels the old task before starting a new one, and
	 * onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/*
	 * What makes the screen itself. A screen that extends this one (Audio611720) overrides them to
	 * show its own playlist through its own manager, and to create its own track info helpers.
	 */

	/**
	 * Names the screen's playlist file (NAME_playlist.json) and cache file (NAME_cache.dat).
	 */
	protected String getScreenName()
	{
		return "Audio612286";
	}

	protected String getAssetPath()
	{
		// Used as the playlist builder's asset path, and by onPrepareDialog as the folder for
		// asset tracks when there is no playlist.
		return "Audio612286/playlist_1053564_894708_612286";
	}

	protected int getTitleId()
	{
		return R.string.Audio612286_activity_title;
	}

	protected int getRowLayoutId()
	{
		return R.layout.audio_list_row_audio612286;
	}

	/**
	 * The string arrays of the tracks' files, titles, descriptions and types, in that order.
	 */
	protected int[] getTrackArrayIds()
	{
		// Callers index this array by position: [0] files, [1] titles, [2] descriptions, [3]
		// types. Playlist.isExpandable takes [3] and [0], so the order must stay fixed.
		return new int[] { R.array.Audio612286_track_files, R.array.Audio612286_track_titles,
				R.array.Audio612286_track_descriptions, R.array.Audio612286_track_types };
	}

	// The playlist manager's class and statics.
	protected Class<?> getPlaylistManagerClass()
	{
		return Audio612286_PlaylistManager.class;
	}

	protected String getPlaylistManagerPrefix()
	{
		return Audio612286_PlaylistManager.getPrefix();
	}

	protected Intent createPlaylistLoadIntent(String filename)
	{
		return Audio612286_PlaylistManager.createLoadIntent(this, filename);
	}

	protected CacheState readPlaylistStatus()
	{
		return Audio612286_PlaylistManager.readStatus(this);
	}

	protected boolean isPlaylistLoading()
	{
		return Audio612286_PlaylistManager.isLoading(this);
	}

	protected boolean isPlaylistExpanding()
	{
		return Audio612286_PlaylistManager.isExpanding(this);
	}

	protected boolean isPlaylistBusy()
	{
		return Audio612286_PlaylistManager.isBusy(this);
	}

	protected Playlist getManagerPlaylist()
	{
		// The manager hands playlists over through this static. expandPlaylist and savePlaylist
		// set it before starting the service, and the receiver reads it after PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED.
		return Audio612286_PlaylistManager.getCurrentPlaylist();
	}

	protected void setManagerPlaylist(Playlist p)
	{
		Audio612286_PlaylistManager.setCurrentPlaylist(p);
	}

	// The track info helpers (see onPrepareDialog).
	protected Runnable createTrackInfoFailedRunnable()
	{
		// Factories that onPrepareDialog uses for the info fetch outcomes; a subclass can override
		// them to supply its own helpers.
		return new Audio612286TrackInfoFailedRunnable(this);
	}

	protected RemoteInfoTask.DownloadListener createStreamInfoListener(AudioItem item)
	{
		return new Audio612286StreamInfoListener(this, item);
	}

	protected MetadataCallback createMetadataCallback(AudioItem item)
	{
		return new Audio612286MetadataCallback(this, item);
	}

	protected Runnable createTitleOnlyRunnable(AudioItem item)
	{
		return new Audio612286TitleOnlyRunnable(this, item);
	}

	private String describeTrack(AudioItem item)
	{
		// Starts empty, so a null item or one with neither title nor uri still yields the
		// listening_to text with empty content.
		String content = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				content = item.title;

				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;

				// Joins whichever of artist, album and year are present with ", " inside
				// parentheses. Example: title "Song", no artist, album "Live", year "1999" gives
				// "Song (Live, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					content += " (";
					if (hasArtist)
					{
						content += item.artist;
						if (hasAlbum)
							content += ", " + item.album;
						if (hasYear)
							content += ", " + item.year;
					}
					else
					{
						if (hasAlbum)
						{
							content += item.album;
							if (hasYear)
								content += ", " + item.year;
						}
						else if (hasYear)
							content += item.year;
					}
					content += ")";
				}

				// Shareable items get a space and their uri appended; an untitled item uses the
				// uri alone, and then no metadata is added.
				if (item.isShareable())
				{
					if (content.length() > 0)
						content += " ";
					content += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
				content = item.uri;
		}
		// The result is always wrapped in the listening_to format string, used both by the
		// context-menu share and the toolbar share.
		return getString(R.string.listening_to, content);
	}

	private void setSoundWithPermission(int soundType, int selectedItem)
	{
		// Stored first because the rationale dialog and onRequestPermissionsResult read the
		// request back from these fields instead of from the arguments.
		pendingSoundType = soundType;
		pendingItemIndex = selectedItem;
		// Storage permission is needed before SetRingtoneService is asked to copy the file; when
		// it is already granted the switch below runs directly.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, a confirm dialog explains first; only OK
			// goes on to the system request, with pendingSoundType as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// Cancel, back or any other button drops the pending request
									// so a later permission result cannot apply it.
									case DialogInterface.BUTTON_NEGATIVE:
										pendingSoundType = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio612286.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingSoundType);
										break;
									default:
										pendingSoundType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingSoundType = -1;
								pendingItemIndex = -1;
							}
						}
				);
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
		}
		else
		{
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
			switch (soundType)
			{
				// Only 1, 2 and 3 do anything here; any other value falls through and just clears
				// the pending fields.
				case 1:
					setSoundForItem(selectedItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundForItem(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundForItem(selectedItem, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after a direct call, because no permission callback will follow to clear
			// them.
			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles. The max age is passed as it is: onCreate and onRestart
		// pass 24 hours, and onCreate passes 0 while info dialog state is being restored.
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null,
				this, getPlaylistManagerClass());
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", getScreenName() + "_playlist.json");
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo track)
	{
		// Cleared before the post, so the progress dialog's cancel listener no longer finds a
		// running task and onSaveInstanceState stops saving the item as pending.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			// May be reached from an info helper's callback; the post moves the dialog swap onto
			// the handler's thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so its next showDialog
					// creates it again and onPrepareDialog runs again.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String situation = "";
					// StreamInfo.empty() is compared by identity and treated like null: only
					// the item title and description are shown.
					if (track != null && track != StreamInfo.empty())
					{
						String s = System.getProperty("line.separator");
						// With a song title, the item title and song title are split by a blank
						// line. Example: "Radio" and "Tune" give "Radio", two line separators,
						// "Tune".
						if (track.getSongTitle().length() > 0)
							trackInfoTitle = item.title + s + s + track.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A nonzero status reads as online; the lines after it show listener
						// counts and bitrate from the stream info, one per line.
						situation =
								getString((track.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + s +
										getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + s +
										getString(R.string.metadata_peak_listeners, track.peakListeners) + s +
										getString(R.string.metadata_max_listeners, track.maxListeners) + s +
										getString(R.string.metadata_bitrate, track.bitrate);
					}
					else
						trackInfoTitle = item.title;
					trackInfoShoutcast = situation;
					// Artist, album and year are blanked so values from an earlier file track do
					// not show under a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result opens at the top; only a restored dialog keeps a saved scroll
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					//noinspection deprecation
					showDialog(TRACK_INFO_DIALOG);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// The screen's playlist is reshuffled on each switch to SHUFFLE; switching to SEQUENTIAL
		// only changes the mode.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service may hold a different playlist from another screen; the mode is set on it
		// too.
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service holds this same instance it was shuffled just above, so it is
				// not shuffled a second time.
				boolean samePlaylist = (playlist != null) ? servicePlaylist.isSameInstance(playlist) : false;
				if (!samePlaylist)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// getShuffleMode reads this back with valueOf, so the stored value must be an
				// exact enum name; commit writes before returning.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE only recolors and keeps the current drawable; the other modes reset the plain
		// shuffle icon and use the inactive color.
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				// ONE_TRACK switches to the repeat-one icon; the other modes use the plain repeat
				// icon, with the active color only for ALL_TRACKS.
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// The service gets the mode first so current playback follows it, then the local playlist,
		// indicator and stored REPEAT_MODE follow.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons; callers tell OK from cancel by the which
		// argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playback is on and the service holds this screen's playlist; music
		// from another playlist leaves play visible here.
		boolean show = playing;
		if (show)
			show = isPlayingCurrentPlaylist();

		// Buttons are looked up on first use and cached.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewStreamUri(String uri)
	{
		// False for a null uri and for the uri that last failed. Example: with "x" failed, "x"
		// gives false and "y" gives true.
		return uri != null && !uri.equals(lastFailedStreamUri);
	}

	private void requestWriteSettingsPermission(int soundType, int selectedItem)
	{
		// Kept so onActivityResult code 50 can pick the request up again after the settings screen
		// returns.
		pendingSoundType = soundType;
		pendingItemIndex = selectedItem;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Opens the system write-settings page for this package; the
								// result comes back to onActivityResult with request code 50.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev894708.app1053564"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// Created once with empty text and reused; an empty or null message shows nothing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int color)
	{
		// -1 means no color was given: the toolbar theme's primary text color is used, and with no
		// toolbar theme activeColor stays as it was.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else
			activeColor = color;

		// Inactive starts as the active color and becomes the theme's secondary text color when a
		// toolbar theme exists, so it must follow the active color.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), inactiveColor);

		// Play, pause, title, times and arrows take the active color; the shuffle and repeat
		// indicators start inactive until their update methods recolor them.
		ImageView view = findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(activeColor);
	}

	private void setSoundForItem(int itemIndex, int soundType)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// telephony for ringtones; the first failure shows a long toast and stops.
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			Playlist list = playlist;
			if (list != null)
			{
				// An out-of-range index gives null and the could-not-get-item toast rather than an
				// exception.
				AudioItem item = (list.isValidIndex(itemIndex) ? list.get(itemIndex) : null);
				if (item != null)
				{
					// Live streams have no file to set; getSoundTypeName puts the sound kind into
					// the message and throws for any type but the three RingtoneManager ones.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service gets the item, the playlist's audio folder and the
						// RingtoneManager type; it reports back with RINGTONE_SET or ERROR
						// broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.AUDIO_FOLDER", list.audioFolder);
						intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String s)
	{
		// Looked up on first use and cached; onStop does not clear it.
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void playTrackAt(int index)
	{
		// The index is set first so the playlist and the row highlight agree before the service is
		// told to play.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// playlistView is used without a null check; it is set in onCreate. The item comes from
		// the adapter, and a null adapter or item means nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (item != null)
		{
			// Nothing is played until the player service is connected; rows tapped before that
			// only move the current index.
			if (audioService != null)
			{
				// Handing over the playlist and clearing the error count and resume flag resets
				// the service's state for a play the user asked for.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setResumePending(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached view makes updatePlaybackUi treat the title as unset and put
				// in the new now-playing text.
				trackTitleView = null;

				// startService keeps playback going beyond the binding; binding here only happens
				// if onStart's bind has not connected, and the connection callback refreshes the
				// UI.
				if (!playerBound)
				{
					binding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private static String getAnalyticsEventName()
	{
		// Gives "audio_event"; the callers shown discard it.
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType)
	{
		int resId;
		// Maps RingtoneManager types to their display names for toast messages.
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private void setTrackTitle(String s)
	{
		// statusText is updated even if the view is missing, so the text still goes into the saved
		// state.
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void expandPlaylist()
	{
		// Uses the application context for the component, as loadPlaylist uses the activity
		// itself; the manager replies with PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null,
				getApplicationContext(), getPlaylistManagerClass());
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.assetPath = getAssetPath();
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The id is the runtime class name, so a subclass screen's playlist gets its own id.
		builder.id = getClass().getName();
		Playlist p = builder.build();
		// The empty playlist is handed to the manager's static before the service starts, so the
		// manager finds it when it handles EXPAND.
		setManagerPlaylist(p);
		int[] arrays = getTrackArrayIds();
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILES_RES_ID",
				arrays[0]);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TITLES_RES_ID",
				arrays[1]);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				arrays[2]);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				arrays[3]);
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", getScreenName() + "_playlist.json");
		// Asks the manager to save the expanded playlist to NAME_playlist.json, so the EXPANDED
		// branch of the receiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or in onStop.
		startRefreshAnimation();
	}

	private void updatePlaylistView()
	{
		if (playlistView == null)
			return;
		// The adapter is created once with this activity as click and context-menu listener; later
		// calls only swap its playlist.
		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, getRowLayoutId());
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// These activity-private preferences hold the scroll row written by savePlaylistState,
		// separate from the shared mode preferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play starts only when the service is stopped, or paused on another playlist; a
		// paused track from this playlist is left to be resumed.
		if (playlist != null && audioService != null)
		{
			boolean samePlaylist;
			if (autoPlayTrack >= 0)
			{
				Playlist list = audioService.getPlaylist();
				samePlaylist = playlist.isSamePlaylist(list);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(autoPlayTrack);
				// autoPlayTrack is used only once, whether or not it played.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				Playlist list = audioService.getPlaylist();
				samePlaylist = playlist.isSamePlaylist(list);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
			}
			else
				return;
			// Reached only after one of the auto-play branches; with neither pending the method
			// returns earlier and leaves autoPlayFirst as it was.
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Named preferences, so any activity using this name shares the REPEAT_MODE and
		// PLAYLIST_MODE values.
		return getSharedPreferences("com.mivorio.dev894708.app1053564.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored name wins, with OFF as its default; valueOf throws if the stored text is not
		// an enum name. The playlist and service fallbacks apply only when no preferences object
		// comes back.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Works like getRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistState()
	{
		// The first fully visible row is saved; NO_POSITION, such as an empty list, saves 0.
		// Example: rows 4 to 9 fully visible saves 4.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Compares by isSamePlaylist, not identity, so a reloaded copy of this screen's playlist
		// still counts as current.
		return (audioService != null) && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Before Android M apps could write settings without asking, so only newer versions check
		// Settings.System.canWrite.
		boolean writeSettingsEnabled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			writeSettingsEnabled = Settings.System.canWrite(this);
		return writeSettingsEnabled;
	}

	private boolean hasTelephony()
	{
		// With no telephony manager the device is taken to have telephony; only PHONE_TYPE_NONE
		// gives false.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (manager != null)
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	private void startRefreshAnimation()
	{
		// With no menu item yet the request is recorded in refreshAnimating, and
		// onCreateOptionsMenu replays it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}

	private void stopRefreshAnimation()
	{
		// Collapses if the item exists and always clears the pending flag, so a later menu rebuild
		// does not restart it.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	private void updatePlaybackUi()
	{
		// Looked up again each time because onStop clears it.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Controls go live only when the service holds this screen's playlist; otherwise the
			// else branch resets them to a stopped, no-track state.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				// Duration and position are only read once the player is prepared; before that the
				// bar stays at 0.
				if (audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					String s;
					// The title is replaced only when the view was cleared, nothing was shown yet,
					// or the no_track text is showing, so an error message set earlier stays.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// -1 means no position; the bar and text show 0 and "0:00".
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTimeText(s);
					duration = audioService.getDuration();
					if (duration != -1)
						s = TimeFormatter.format(duration);
					else
						s = "0:00";
					setTotalTimeText(s);
					// positionUpdater posts itself again each second while playing, so this starts
					// a once-a-second refresh.
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// User drags seek only when this playlist is the one playing; the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// showTimeView stops the blinker and makes the time visible, and notifying the
				// adapter clears any row highlight left by a playing track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeView();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist()
	{
		// The manager saves NAME_playlist.json from its static playlist, so setManagerPlaylist
		// must run before startService.
		Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null,
				this, getPlaylistManagerClass());
		intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", getScreenName() + "_playlist.json");
		setManagerPlaylist(playlist);
		startService(intent);
	}

	private void showTimeView()
	{
		// The blinker may have left the time INVISIBLE partway through a cycle; stopping it and
		// setting VISIBLE leaves the time shown.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Brings the service's playlist in line with the given one and hands it to the service.
	private void syncServicePlaylist(Playlist list)
	{
		// If the service has no playlist, the given one is handed over directly.
		if (audioService != null && list != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Runs before the isIdentical comparison that follows.
				Playlist.prepareComparison();
				// The shown callers pass the playlist field itself, so playlist and list are the
				// same object here.
				if (!servicePlaylist.isIdentical(playlist))
				{
					// A service busy with another playlist keeps it; this one is not handed over.
					if (!servicePlaylist.isSamePlaylist(list))
						return;
					int servicePosition = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if its entry still matches the playing
					// item; otherwise the item is searched by value, then by uri.
					if (servicePosition == -1 ||
							!AudioItem.areSame(servicePlaylist.get(servicePosition), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Example: service index 3 holds a different item, and the playing
							// item's uri sits at 5 in the new list, so the new list's current
							// index becomes 5.
							servicePosition = list.indexOf(item);
							if (servicePosition == -1)
								servicePosition = list.indexOfUri(item.uri);
						}
						else
							servicePosition = -1;
					}
					// An index not found (-1) leaves the new list's current index as it was.
					if (list.isValidIndex(servicePosition))
						list.setCurrentIndex(servicePosition);
				}
				// Copies the service's playback state so rows show the right play or pause state.
				list.playbackState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.errorCount = 0;
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// A negative position, as an adapter gives for a row no longer bound, is ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Background pass that makes each track's cache entry match the files on disk and the
	 * service's playback state. onPostExecute redraws the rows only when something changed and the
	 * task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; the background pass reads the activity's fields through
		 * it.
		 */
		Audio612286 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// The loop runs on a worker thread; each iteration checks isCancelled, so cancel(true)
			// from syncCache or onStop stops at the next item.
			Playlist list = activity.playlist;
			if (list != null && activity.cacheService != null)
			{
				// Both flags are read once per pass. Without a readable cache every cached flag is
				// cleared, and without download permission queued items stay queued.
				boolean cacheReadable = ConnectivityCheck.isCacheReadable();
				boolean downloadAllowed = ConnectivityCheck.isDownloadAllowed();
				int count;
				// With the player service present, the pass also fixes playing statuses and starts
				// queued downloads; without it only the file checks run.
				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is the current track, so no
					// row matches isSameAs.
					AudioItem currentTrack = playingThis ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.get(i);
						if (item != null)
						{
							String uri = item.uri;
							// Compared by isSameAs rather than index, so a reordered or shuffled
							// playlist still finds the playing track.
							boolean currentItem = item.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached entry stays cached only if the cache is readable and
								// its named file exists; otherwise the flag is dropped.
								if (cacheItem.cached)
								{
									// Drop the saved flag when the local file is gone.
									if (!(cacheReadable && (activity.cacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())))
									{
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else
								{
									// DOWNLOADED but not flagged becomes cached when its file
									// exists and falls back to NONE when it does not; either way
									// the rows are redrawn.
									if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
									{
										if (cacheReadable && (activity.cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
											activity.cacheService.setCached(uri, true);
										else
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}

								// Queued downloads start only where downloads are allowed, and only for
								// downloadable items that are not live streams.
								CacheItem.CacheState state = cacheItem.status;
								// Example: a QUEUED podcast file starts downloading when downloads
								// are allowed, while a QUEUED live stream does nothing.
								if (state == CacheItem.CacheState.QUEUED && downloadAllowed)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.downloadFile(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// Fix old and stale statuses
									if (!playingThis || !currentItem)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Runs even when the track had no cache entry, so the playing row
							// shows streaming, playing or paused.
							if (playingThis && currentItem)
							{
								// Update current track status.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service only the cached-flag and downloaded-file checks
					// run.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.get(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// Drop the saved flag when the local file is gone.
									if (!(cacheReadable && (activity.cacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())))
									{
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheReadable && (activity.cacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
									{
										activity.cacheService.setCached(uri, true);
									}
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is always a Boolean from doInBackground; a cancelled task does not touch
			// the adapter.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				if (activity.playlistView != null)
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Builds nothing for an invalid position or before the playlist exists.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.get(position);
			if (item != null)
			{
				// Each entry's group id names the action and its item id is the row position;
				// onContextItemSelected reads them back that way.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtone is offered only on devices with telephony, matching the check in
			// setSoundForItem.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			// Groups 11 to 19 are offered where onContextItemSelected acts on them.
			boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position);
			// The row is current only when the service holds this playlist at this index. Download
			// entries appear for downloadable tracks that are not live streams.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			// Cancel download is offered for any track while the cache service is bound, whatever
			// its state.
			if (item != null && cacheService != null)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			// Resume (15) and play (14) both go to playTrackAt.
			if (current && audioService.isPaused())
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			else
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			if (current)
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Go to start needs the player service and either the current row or a bound cache
			// service to reset a saved position.
			if (audioService != null && (current || cacheService != null))
				menu.add(18, position, 0, R.string.audio_context_menu_go_to_start);
			if (item != null)
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the screen's title resource, so a subclass screen reports its
		// own.
		return getString(getTitleId());
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The checker is static, so all instances of this screen share it.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Code 50 is the write-settings screen. If permission was granted and a request is
			// pending, it resumes with the storage permission step; otherwise the pending request
			// is dropped.
			case 50:
				if (canWriteSettings())
				{
					if (pendingSoundType != -1 && pendingItemIndex != -1)
						setSoundWithPermission(pendingSoundType, pendingItemIndex);
				}
				else
				{
					pendingSoundType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		// Every request code is still passed to super.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play hands the service this playlist and resumes from its current index, or 0 with
			// no playlist; PLAYER_TYPE 0 matches the other play intents here.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Example: current index 4 starts at track 4; a playlist with no current index
					// passes -1, and what the service does with it is up to the service.
					if (playlist != null)
						intent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", playlist.getCurrentIndex());
					else
						intent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", 0);
					intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist, previous and next go through the service;
				// otherwise only the local current index moves and the rows redraw, with no
				// playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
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
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The tap flips between two modes; a stored SHUFFLE or any other value turns
				// shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// OFF, ONE, ALL
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF,
				// each with a toast.
				switch (repeatMode)
				{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 marks an entry not
		// built there, which goes to super.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		// Groups 1 to 3 use their number as the sound type, matching setSoundWithPermission and
		// the permission request codes.
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1: // ringtone
				if (!ringtoneEnabled)
					break;
				// Write-settings access is checked first; without it the settings screen is opened
				// and the storage step runs from onActivityResult.
				if (canWriteSettings())
					setSoundWithPermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
				break;
			case 2: // notification
				if (!notificationEnabled)
					break;
				if (canWriteSettings())
					setSoundWithPermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
				break;
			case 3: // alarm
				if (!alarmEnabled)
					break;
				if (canWriteSettings())
					setSoundWithPermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
				break;
			case 4: // share
				if (shareEnabled)
				{
					// The share text comes from describeTrack; the app-name fallback covers an
					// empty result.
					Intent intent = null;
					String text = null;
					Playlist list = playlist;
					if (list != null)
					{
						AudioItem audioItem = list.get(position);
						if (audioItem != null)
						{
							text = describeTrack(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										AppInfo.getName(this, appNameId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6: // track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is stored before showDialog because onPrepareDialog reads it to
						// choose and start the fetch.
						gettingTrackInfoItem = audioItem;
						//noinspection deprecation
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 11: // download and play when done
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// The play and load PendingIntents get request codes from separate
						// IdGenerator.next() calls; PendingIntent matching ignores extras, so
						// differing codes keep them from merging with others for the same service.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = audioItem.title;
						// Built on AudioService.class rather than audioService.getClass(), as the
						// player service may not be bound here.
						Intent playIntent = new Intent("com.mivorio.dev894708.app1053564.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
						if (list != null)
							playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_ID", list.id);
						playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_MANAGER_PREFIX",
								getPlaylistManagerPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.TITLE", title);
						// The nested load intent lets playback that starts after the download
						// reload this screen's playlist file first.
						Intent loadIntent = createPlaylistLoadIntent(
								getScreenName() + "_playlist.json");
						playIntent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Without a PendingIntent there is nothing to play once the download
						// finishes, so the user gets an error and nothing is queued.
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carries the uri, autoplay flag and play intent to a started service.
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, true, pendingPlay);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // queue download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Queues the download with no autoplay, either directly or through a
						// DOWNLOAD intent with AUTOPLAY false.
						if (cacheService != null)
							cacheService.downloadFile(audioItem.uri);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancel needs the bound cache service; there is no intent fallback here.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Play and resume both restart through playTrackAt, which sets the index and sends the
			// play action.
			case 14:
			case 15:
				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only on the row the service is playing from this playlist;
				// other rows are ignored.
				if (audioService != null && playlist != null)
				{
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThis && playlist.isCurrentIndex(position))
					{
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null)
				{
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThis && playlist.isCurrentIndex(position))
					{
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // go to start
				if (audioService != null && playlist != null)
				{
					// reset records whether any position was changed, so rows redraw only then.
					boolean reset = false;
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThis && playlist.isCurrentIndex(position))
					{
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						// Both the player and the cache's saved position go to 0, so a later
						// resume from cache does not jump back.
						if (cacheService != null)
							cacheService.setPosition(playlist.getUri(position), 0);
						reset = true;
					}
					else if (cacheService != null)
					{
						// For a row not playing, only the cache's saved position is reset.
						cacheService.setPosition(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // remove from cache or delete file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null)
					{
						// Deletes through the bound cache service, or through a DELETE intent when
						// it is not bound.
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent removeIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI", audioItem.uri);
							startService(removeIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when a check above made it do nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(getTitleId());

		// The controls are inflated first so the button lookups below can find views from
		// R.layout.music_controls.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with its own id from the layout, which
			// onToolbarSwatchReady finds again as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each button gets this activity as click listener; onClick tells them apart by view id.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the recycling list view with a linear layout manager
		playlistView = findViewById(R.id.recycler);
		// playlistView is used without a null check, so the content layout must contain
		// R.id.recycler.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getNameId(this);

		boolean needInfoProgress = false;
		// Restores info dialog state, status text and refresh flags under the keys
		// onSaveInstanceState writes; a pending info item means the fetch restarts when its dialog
		// is prepared.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needInfoProgress = (gettingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// refreshAnimating is replayed once the menu exists; refreshable decides whether the
			// menu keeps refresh.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A launching intent can ask for one track to start once the playlist and service are
		// ready.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Play list initialization
		int[] arrays = getTrackArrayIds();
		// A load already under way is not started again; otherwise the playlist is built at once
		// or requested from the manager.
		if (!isPlaylistLoading())
		{
			// Expandable is decided from the types and files arrays, as in the manager.
			playlistExpandable = Playlist.isExpandable(this, arrays[3], arrays[0]);
			// Not expandable: the playlist is built synchronously from the four arrays with stored
			// modes, and the view is filled now.
			if (!playlistExpandable)
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.assetPath = getAssetPath();
				builder = builder.fromResources(this, arrays[0], arrays[1], arrays[2], arrays[3]);
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
			else
			{
				// Expandable: refresh is offered and the manager is asked to load;
				// updatePlaylistView runs when PLAYLIST_LOADED arrives.
				refreshable = true;
				long age = 86400000; // 24 hours
				// Age 0 is passed when the info dialog is showing or a fetch is pending from the
				// saved state.
				if (showingTrackInfo || needInfoProgress)
					age = 0;
				loadPlaylist(age);
			}
		}
		else
		{
			// With saved state the flags were restored above; on a fresh start with a load under
			// way they are worked out again here.
			if (savedInstanceState == null)
				refreshable = playlistExpandable =
						Playlist.isExpandable(this, arrays[3], arrays[0]);
			// An expansion already running shows the spinner again; the menu item may not exist
			// yet, so the request is recorded.
			if (isPlaylistExpanding())
				startRefreshAnimation();
		}

		// Volume keys control media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad layout.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read once here.
		if (display != null)
			lastRotation = display.getRotation();
		// Theme colors apply until onToolbarSwatchReady passes a swatch's primary text color.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The Activity keeps each created dialog until removeDialog; onPrepareDialog runs on every
		// show.
		switch (id)
		{
			// The view is inflated here and kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach it.
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag so onSaveInstanceState records
								// the dialog as closed.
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
						})
						.create();
			// Indeterminate, since the info tasks report no progress.
			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task with interrupt and removes the dialog, so the next
				// request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		MenuItem item;
		// Share is pinned to the action bar with its icon, or removed when sharing from the menu
		// is off.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// Refresh stays only for refreshable playlists; a pending animation from before the menu
		// existed is started now.
		if (refreshable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			// The field is cleared so refresh animation calls only set the pending flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// A delayed ad load fills the same banner container as onCreate.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Stops a running info fetch so it no longer reports back into this activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		// Drops the service reference only; the bindings were released in onStop.
		audioService = null;
		// The blinking posts itself again and again, holding the activity until stopped.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		// Scrolls to the current track, or tells the user none is selected.
		if (id == R.id.goto_current_track)
		{
			if (playlist != null && playlist.getCurrentIndex() != -1)
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.stop)
		{
			// Stop works whichever playlist the service is playing.
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// The scroll row is saved before expanding, so updatePlaylistView restores it when the
			// expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.share)
		{
			// Text starts empty and is filled from the prepared player, or else from the
			// playlist's current item.
			String content = "";
			// A prepared player gives its now-playing text unless it is the no_track placeholder,
			// plus the current item's uri if shareable.
			if (audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
				{
					content = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable())
				{
					if (content.length() > 0)
						content += " ";
					content += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				content = describeTrack(playlist.getCurrentItem());
			// When nothing was found, the share text names the app instead.
			if (content.length() == 0)
				content = getString(R.string.listening_to,
						AppInfo.getName(this, appNameId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(intent);
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// The shuffle items leave handled false, so they are also passed to super.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and play state are written every time the screen leaves the
		// foreground.
		savePlaylistState();
		// Cleared so the flag only means a retain happened during the current pause.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Each info fetch starts here, once per show; any non-null gettingTrackInfoItem leads to a
		// fetch, a shortcut or a failure runnable.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case GETTING_TRACK_INFO_DIALOG:

				// Runs every time the progress dialog is shown, including after a restart restores
				// gettingTrackInfoItem. With no item, the dialog is removed and the failure shown in
				// a posted runnable, so the removal happens after this prepare call returns.
				final AudioItem item = gettingTrackInfoItem;
				if (item == null)
				{
					if (handler != null)
						handler.post(createTrackInfoFailedRunnable());
				}
				else if (item.type.isLiveStream())
				{
					// A live stream is queried remotely unless its uri is the last one that
					// failed; that one shows only the title and description at once.
					if (isNewStreamUri(item.uri))
					{
						gettingTrackInfoItem = item;
						// The helper listener gets the result and is expected to call
						// showTrackInfo, which removes the progress dialog.
						RemoteInfoTask task = new RemoteInfoTask(createStreamInfoListener(item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					MetadataCallback callback = createMetadataCallback(item);
					// Assets are read through a file descriptor from AssetManager; other tracks
					// are passed to UrlInfoTask by uri.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String fileName = item.uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3" as given.
							String folder = (playlist != null) ? playlist.audioFolder : getAssetPath();
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							task.execute(getAssets().openFd(fileName));
						}
						catch (IOException e)
						{
							// The asset could not be opened, so the fetch is dropped and the
							// dialog shows just the title through the posted runnable.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
								handler.post(createTitleOnlyRunnable(item));
						}
					}
					else
					{
						UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
				break;
			case TRACK_INFO_DIALOG:
				// Filled only while showingTrackInfo is set and the view exists; a rebuilt dialog
				// takes its values from the restored fields.
				if (showingTrackInfo && trackInfoView != null)
				{
					View heading;
					// An empty title falls back to the track_has_no_title string.
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						String title;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						else
							title = getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					// Artist, album, year, stream status and description each show heading,
					// divider and text when non-empty and are all hidden otherwise.
					heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView content = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (content != null)
						{
							content.setText(trackInfoArtist);
							content.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (content != null)
							content.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					content = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (content != null)
						{
							content.setText(trackInfoAlbum);
							content.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (content != null)
							content.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					content = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (content != null)
						{
							content.setText(trackInfoYear);
							content.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (content != null)
							content.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					content = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (content != null)
						{
							content.setText(trackInfoShoutcast);
							content.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (content != null)
							content.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					content = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (content != null)
						{
							content.setText(trackInfoDescription);
							content.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog lays out its text;
							// done earlier, the view could not scroll that far.
							if (scrollView != null)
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
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (content != null)
							content.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Ticks the submenu entry that matches the stored shuffle mode each time the menu opens.
		MenuItem shuffleMI = menu.findItem(R.id.shuffle_mode);
		if (shuffleMI != null)
		{
			SubMenu subMenu = shuffleMI.getSubMenu();
			if (subMenu != null)
			{
				MenuItem mi = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		MenuItem repeatMI = menu.findItem(R.id.repeat_mode);
		if (repeatMI != null)
		{
			SubMenu subMenu = repeatMI.getSubMenu();
			if (subMenu != null)
			{
				// OFF is the default if the stored mode matches none of the cases.
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
				}

				MenuItem mi = subMenu.findItem(menuItemId);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from setSoundWithPermission's request and map to ringtone,
		// notification and alarm; a denied or empty result does nothing.
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every code, including those passed to super, so a stale request cannot be
		// used later.
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists reload on restart: EXPANDED status expands again, SAVED
		// reloads with a 24-hour age, and other statuses leave it alone.
		if (playlistExpandable)
		{
			AdManager.refresh();
			CacheState status = readPlaylistStatus();
			if (status == CacheState.EXPANDED)
				expandPlaylist();
			else if (status == CacheState.SAVED)
			{
				long age = 86400000; // 24 hours.
				loadPlaylist(age);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration instance was retained; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch is running; onCreate takes its presence to
		// mean the progress dialog should fetch again.
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only when it is open; otherwise no offset
		// is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Keys here must match the ones onCreate reads.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Connects to the player service, adopts its playlist when both are the same playlist, runs
	 * any pending auto-play and refreshes the controls.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;
			// The binder holds a reference to the service; get may return null, and the null
			// checks below cover that.
			audioService = (AudioService)binder.serviceRef.get();
			playerBound = true;
			// The UI is refreshed before the playlist is reconciled below.
			updatePlaybackUi();
			// A paused track from this playlist starts the time blinking.
			if (audioService != null)
			{
				if ((isPlayingCurrentPlaylist()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist list = audioService.getPlaylist();
				// A service with no or an empty playlist takes this screen's playlist as it is.
				if (list == null || list.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				else
				{
					// When both are the same playlist, the service's instance is adopted and given
					// to the adapter, so index changes the service makes show in the rows.
					boolean samePlaylist = playlist.isSamePlaylist(list);
					if (samePlaylist)
					{
						playlist = list;
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(list);
					}
				}
				// The pending track plays once the service is bound; both auto-play flags are
				// cleared after.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Update the shuffle and repeat indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// From here the bound service takes context actions directly instead of through
			// started intents.
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// Sets the shared cache file and this screen's own cache file on the service once it
			// connects, then brings the rows' cache states in line.
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload(getScreenName() + "_cache.dat");
			// The first cache sync runs once the service is ready; later ones follow playlist
			// loads and expansions.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Clearing cacheBound stops syncCache from starting passes; cacheService keeps its
			// reference.
			cacheBound = false;
			playbackController = null;
		}
	};

	/**
	 * Each tick toggles the current-time view between shown and hidden; showTimeView stops it and
	 * leaves the time shown.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Example: visible, then invisible, then visible on the next tick; the flag holds
				// the state the next tick applies.
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes the bar and current time once a second while the service is playing; it stops
	 * reposting when playback stops or onStop clears seekBar.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			String s;
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 goes to the bar as it is, with "0:00" as text.
					if (position != -1)
					{
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						s = "0:00";
					}
					setCurrentTimeText(s);
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Receives the player service's local broadcasts; broadcasts for another screen's playlist are
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev894708.app1053564.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.STATE");
				intent.getIntExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or not a state name.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showTimeView();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					// Stopped resets bar and time and clears the title to empty, unless no_track
					// is already showing.
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showTimeView();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Preparing shows the new title and the pause button at once, before the track
					// is ready.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showTimeView();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
				}
				// Every state change redraws the rows so the playing highlight moves.
				RecyclerView.Adapter adapter =
						playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev894708.app1053564.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts move the bar and time only once updatePlaybackUi has found
				// the seek bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev894708.app1053564.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev894708.app1053564.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. If the player is stopped and a real title is showing,
				// the new text is replaced with empty so no stale title comes back.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev894708.app1053564.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev894708.app1053564.broadcast.ERROR".equals(action))
			{
				// Errors replace the title line and stay there until a title change clears them.
				String errMsg = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.ERROR_MESSAGE");
				if (errMsg != null)
				{
					setTrackTitle(errMsg);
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
				cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			// The activity is set before execute because the background pass reads it at once.
			cacheTask.activity = Audio612286.this;
			cacheTask.execute();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Actions carry the manager's prefix, so each screen's receiver answers only its own
			// manager.
			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				// Worked out before the playlist field changes: the new one goes to the service
				// only if it is bound and has no playlist or the same playlist as before.
				boolean needStart = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					needStart = false;

				// Make sure our playlist contains the current playback mode
				// user preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null manager playlist leaves everything as it was.
				Playlist p = getManagerPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The stored modes are put on the new playlist before the service gets it, so
					// a loaded file's saved modes do not override the user's.
					syncServicePlaylist(playlist);

					updatePlaylistView();

					// Update the shuffle and repeat indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saves the playlist back, so the file carries the modes applied above.
					savePlaylist();

					if (needStart)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null)
					{
						if ((isPlayingCurrentPlaylist()) &&
								(audioService.getState() == AudioService.PlaybackState.Paused))
						{
							if (blinker != null)
								blinker.start();
						}
					}
					// Cache states are checked again against the new rows.
					syncCache();
				}
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// No saved playlist could be loaded, so it is built fresh through the manager.
				expandPlaylist();
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				// Same handling as a loaded playlist, except the manager saves the file itself and
				// the playback controls are not refreshed here.
				boolean needStart = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					needStart = false;

				// Make sure our playlist contains the current playback mode
				// user preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = getManagerPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					// Update the shuffle and repeat indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needStart)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					syncCache();
				}
				// The spinner stops even if no playlist came back.
				stopRefreshAnimation();
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
			{
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING changes
					// anything, stopping the spinner; save and load errors are ignored.
					CacheState status = CacheState.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The playback mode preference is read again on each start.
		playerType = PodcastPreferences.getPlaybackMode(this);
		// The START action binds and creates the service if needed; binding is set first so a
		// second start does not bind again before the connection arrives.
		if (!playerBound && !binding)
		{
			binding = true;
			Intent intent = new Intent("com.mivorio.dev894708.app1053564.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound without a start, so it stays bound only until onStop.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered once per start; onStop clears the fields so the
		// next start registers them again.
		if (audioServiceReceiver == null)
		{
			IntentFilter onlyState = new IntentFilter("com.mivorio.dev894708.app1053564.broadcast.STATE_CHANGED");
			onlyState.addAction("com.mivorio.dev894708.app1053564.broadcast.NOW_PLAYING_TEXT_CHANGED");
			onlyState.addAction("com.mivorio.dev894708.app1053564.broadcast.POSITION_CHANGED");
			onlyState.addAction("com.mivorio.dev894708.app1053564.broadcast.TRACK_CHANGED");
			onlyState.addAction("com.mivorio.dev894708.app1053564.broadcast.ERROR");
			// The default category matches the broadcasts the services send.
			onlyState.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, onlyState);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev894708.app1053564.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// Runs before the connection exists, so it shows whatever the held service reference
		// gives; onServiceConnected refreshes again once bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is busy loading, expanding or
		// saving.
		if (playlistExpandable)
		{
			if (!isPlaylistBusy())
			{
				savePlaylist();
			}
		}
		// Stops the cache pass so it does not report into a stopped screen.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds if bound or still binding. Playback continues because it was started with
		// startService.
		if (playerBound || binding)
		{
			unbindService(playerConnection);
			playerBound = false;
			binding = false;
		}
		// Unbinding the cache service leaves cacheService in place until the next connection
		// replaces it.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared views are looked up again next time; a null seekBar also stops positionUpdater
		// from reposting.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int lightVibrant, int primaryText)
	{
		// -1 means the toolbar gave no swatch color; the control bar then keeps its background.
		if (lightVibrant != -1)
		{
			swatchColor = lightVibrant;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(swatchColor);
		}
		// The swatch's primary text color replaces the theme default; -1 here falls back to the
		// theme in applyThemeColor.
		applyThemeColor(primaryText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The layout must provide the ids onCreate needs, above all R.id.recycler, which is used
		// without a null check.
		setContentView(R.layout.audio_main);
	}
}
