/*
 * Shows a screen that lists audio tracks and drives playback through a bound AudioService, with a
 * music-controls bar, a seek bar, shuffle and repeat buttons and per-track context menus. The
 * playlist comes from one of two places. It is built directly from resource arrays, or it is
 * loaded or expanded by the Audio612288_PlaylistManager service, whose local broadcasts replace
 * the `playlist` field and hand it on to the audio service. onStart binds the audio and cache
 * services and registers the three local broadcast receivers, and onStop undoes each step, so
 * everything that touches audioService or cacheService has to cope with them being null. Shuffle
 * and repeat modes live in a named SharedPreferences file and are copied into both the local and
 * the service playlists. Setting a track as ringtone, notification or alarm sound runs through the
 * write-settings and storage permission prompts before SetRingtoneService is started.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as its own click listener for the control buttons, and as the PlaylistAdapter's row-click
 * and row-context-menu callback, so every row tap and long press ends up in this class.
 */
public class Audio612288 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Asset folder given to both playlist builders, and the fallback folder for opening an asset
     * track for its metadata while `playlist` is still null.
     */
    private static final String ASSET_PATH = "Audio612288/playlist_1053564_894708_612288";
    /**
     * The codes 1 to 3 do two jobs: they are the `type` argument of setRingtoneWithPermission and
     * the request codes handed to requestPermissions, so onRequestPermissionsResult can tell the
     * sound type from the request code alone. The code 50 is only used for the write-settings
     * screen started with startActivityForResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both fields hold a ringtone request while a permission prompt is open, and -1 means nothing
     * is pending. Every path that completes, declines or cancels a prompt puts both back to -1.
     */
    private int permissionRequestCode = -1; // Type of ringtone
    private int permissionTrack = -1;       // Track index

    /**
     * Builds the share text for one track. For a title "Song", no album, artist "Band" and year
     * "1999" the text is "Song (Band, 1999)". A shareable item then gets a space and its uri
     * appended. With no title the bare uri is used, and a null item gives an empty string.
     * Whatever the case, the text is passed through the listening_to format string, even when it
     * is empty.
     */
    private String buildTrackText(AudioItem item) {

        String msg = "";
        if (item != null) {

            if ((item.title != null) && (item.title.length() > 0)) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                msg = item.title;
                // The brackets only appear when at least one of album, artist or year is
                // non-empty. The present parts are joined with ", " in the order album, artist,
                // year, so album "A" plus year "2001" gives " (A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {

                    msg += " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        msg += artist;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }

                // Only items whose isShareable() is true expose their uri in the shared text. The
                // space is added only when a title part already exists.
                if (item.isShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Start creating Toolbar color code

    int themeColor = -1;
    private int toolbarColor;
    /**
     * Both tints start as the same translucent white until applyToolbarColors works out real
     * values from the toolbar theme.
     */
    private int tintNormal = 0xdfffffff;
    private int tintActive = 0xdfffffff;

    /**
     * Recolours the controls bar. A textColor of -1 asks for the toolbar theme's primary text
     * colour. If the theme attribute does not resolve, tintNormal keeps its previous value.
     * tintActive starts equal to tintNormal and becomes the theme's secondary text colour when the
     * theme resolves. Play, pause, prev, next, title and the time texts take tintNormal. The
     * shuffle and repeat indicators take tintActive, which updateShuffleIcon and updateRepeatIcon
     * then use to show the "off" state.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == -1) {
            int toolbar_theme_attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_attr != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_attr));
                tintNormal = textColor;
            }
        }
        else {
            tintNormal = textColor;
        }
        tintActive = tintNormal;
        // The theme attribute is resolved again here, so the secondary colour is worked out even
        // when an explicit textColor was passed in.
        int toolbar_theme_attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_attr != 0) {
            tintActive = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_attr), tintNormal);
        }

        ImageView ib = findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(tintNormal, PorterDuff.Mode.SRC_IN);
        }
        ib = findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(tintNormal, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintNormal);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintNormal);
        }
        ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(tintNormal, PorterDuff.Mode.SRC_IN);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(tintNormal, PorterDuff.Mode.SRC_IN);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintNormal);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchMatch, int themeColor) {

        if (swatchMatch != -1) {

            toolbarColor = swatchMatch;
            LinearLayout lv = findViewById(R.id.music_controls);
            if (lv != null) {
                lv.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    // End creating ToolBar color code

    // Ringtone/notification/alarm

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Matches the two SetRingtoneService actions that the filter built in onStart registers. It is
     * created and registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev894708.app1053564.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Maps a RingtoneManager type to its user-facing label for the error toasts. Any value other
     * than the three handled types throws IllegalArgumentException, so callers must pass one of
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {

        int resId;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Assumes a phone is present when no TelephonyManager is available, and reports false only
     * when the phone type is PHONE_TYPE_NONE. The ringtone menu entry and startSetRingtone both
     * depend on this.
     */
    private boolean hasPhoneService() {

        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    // Playlist manager

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before `playlist` is replaced, so the comparison is against the old
                // local list. It is true when the service is bound and either holds no playlist or
                // holds the same playlist as this screen.
                boolean wasPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                // Read before the swap so that the shuffle and repeat settings carry over to the
                // freshly loaded list. getShuffleMode and getRepeatMode read the preferences
                // first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentList = Audio612288_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Callers set the field first, so `playlist` and the argument are the same
                    // object inside syncServicePlaylist. After the list and icons are refreshed,
                    // the loaded list is written back through savePlaylist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerState();

                    // If the service was left paused on this playlist, the time display starts
                    // blinking again, as it does when the Paused broadcast arrives.
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When the manager has no saved copy, the list is rebuilt from the resource
                // arrays. That produces a PLAYLIST_EXPANDED broadcast later.
                expandPlaylist();
            }
            else if ("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as in the loaded branch, except nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean wasPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentList = Audio612288_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner started by expandPlaylist stops whether or not a current playlist
                // came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra holds the name of a CacheState constant. valueOf throws
                // IllegalArgumentException for a name that matches no constant. Only
                // ERROR_EXPANDING needs UI work, because only expanding starts the spinner.
                String status = intent.getStringExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.STATUS");
                if (status != null) {

                    CacheState state = CacheState.valueOf(status);
                    switch (state) {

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
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Decides whether the playlist goes through the manager service (load, expand, save in onStop,
     * re-check in onRestart) or is built in place in onCreate. It is saved and restored with the
     * instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfig;

    /**
     * Asks the manager service to read the saved playlist file and accept it only if it is younger
     * than maxAgeMillis. onCreate and onRestart pass 24*60*60*1000 = 86,400,000 ms, one day.
     * onCreate passes 0 when the track-info dialog is being restored. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.action.LOAD",
                null, this, Audio612288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", "Audio612288_playlist.json");
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newList) {

        // Does nothing when the service is unbound or newList is null. With a service list
        // present, the hand-over is skipped entirely when the service plays some other playlist.
        // When the service list is not identical, the current track is found again in newList by
        // item, then by uri. For example, a current item that sits at index 5 in newList makes 5
        // the new current index. If it is not found, newList keeps its own index. The service's
        // playback state is copied into newList before it is handed over, and the error count is
        // reset.
        if ((audioService != null) && (newList != null)) {

            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {

                Playlist.prepareComparison();
                // Compares against the field, which callers have already pointed at newList.
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newList)) {
                        return;
                    }

                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it still names the item the
                    // service is actually playing. Otherwise the lookup uses that item.
                    if ((currentIndex == -1) || (!AudioItem.areSame(audioPlaylist.get(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    // Audio playback service

    private AudioService audioService;

    private Playlist playlist;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending, and onStop unbinds
     * in either state.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Runs when the audio service binding completes. It refreshes the controls and resumes
     * blinking if the service is paused on this list. It then reconciles the two playlists and
     * runs any auto-play request from the launch intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The binder is assumed to be the ServiceBinder that AudioService returns.
            // serviceRef.get() may give null, which later checks guard against.
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>)service;
            audioService = binder.serviceRef.get();
            serviceBound = true;

            updatePlayerState();

            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {

                // Check if the service loaded its version of the playlist
                Playlist audioList = audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same playlist, the
                // service's copy replaces the local one, so its current index and state win. If
                // the service has no list or an empty one, the local list is handed to it.
                if ((audioList != null) && (audioList.size() != 0)) {

                    // Adopt the service's copy when it holds the same playlist.
                    if (playlist.isSamePlaylist(audioList)) {
                        playlist = audioList;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }

                // autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra. It is played
                // once and reset to -1 so that rebinding does not start it again. autoPlayPending
                // starts track 0 instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed even when there is no playlist, because the modes come from
            // preferences.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    // Cache service

    private AudioCacheService cacheService;
    private AudioCacheControl playerCallback;
    private boolean cacheBound;
    /**
     * On connection the cache service is pointed at its data files and a fresh CacheSyncTask is
     * started, so cache status is re-checked on each bind. Disconnection only clears the flags;
     * cacheService keeps its last reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            cacheService = binder.serviceRef.get();
            cacheBound = true;

            // selectFile comes before preload so the preload runs against the chosen cache file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio612288_cache.dat");

            syncTask = new CacheSyncTask();
            syncTask.activity = Audio612288.this;
            syncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            playerCallback = null;
        }
    };

    // Play/pause time display blink

    private boolean blinkVisible = false;
    /**
     * Each tick applies the current blinkVisible flag and then flips it, so successive ticks
     * alternate between hidden and shown. resetBlink stops it and forces the text visible. The
     * ticks are skipped until setCurrentTimeText has cached the view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    // Seekbar and progress update

    private SeekBar seekBar;

    /**
     * Created when the activity object is built, which happens on the main thread, so posts made
     * through it from background callbacks such as showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and elapsed time along once a second. It posts itself again only while
     * the service reports playing, so the chain ends on pause or stop. It also ends once onStop
     * nulls seekBar. A position of -1 means unknown. The bar is given -1, which ProgressBar clamps
     * to its minimum, and the text shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {

            if ((audioService == null) ||
                (seekBar == null)) {
                return;
            }

            int elapsed = audioService.getCurrentPosition();
            if (elapsed != -1) {

                seekBar.setProgress(elapsed);
                setCurrentTimeText(TimeFormatter.format(elapsed));
            }
            else  {

                seekBar.setProgress(elapsed);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Recycler view & layout mgr
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    /**
     * Text for the track-info dialog (dialog 2). onPrepareDialog reads these fields, and they
     * travel through onSaveInstanceState and onCreate so the dialog survives recreation.
     * trackInfoScrollY restores the description's scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose info dialog 3 is fetching, and pendingTask is that fetch.
     * Cancelling the progress dialog or onDestroy cancels the task. showTrackInfo clears both once
     * results arrive.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * Written by DownloadListenerAdapter and read on the UI thread, so it is kept volatile. It
     * holds the uri of the stream whose status lookup last failed.
     */
    volatile String lastFailedStreamUri;

    // Progress spinner animation

    private MenuItem refreshItem;
    /**
     * Records a spin request made while the refresh menu item did not exist yet.
     * onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Mirrors the text last put in the title view. The Stopped and now-playing handlers compare it
     * with the no_track string, and it is restored in onCreate.
     */
    private String statusText;

    /**
     * Keeps the refresh item in the options menu. It is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    /**
     * If the menu item exists, its action view is expanded (the spinner) and the deferred flag is
     * cleared. Otherwise only the flag is set, and onCreateOptionsMenu starts the spinner once the
     * item exists.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    // Shuffle/repeat settings

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences shared = getPrefs();
        if (shared != null) {
            String shuffleModeName = shared.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tintActive, the dimmer "off" colour. SHUFFLE keeps the
     * current drawable and uses tintNormal, so the brighter tint is what marks the mode as on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {

            int color;
            switch (mode) {

                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintActive;
                    break;

                case SHUFFLE:
                    color = tintNormal;
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintActive;
                    break;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and, separately, to the service's list, shuffling each
     * when SHUFFLE is chosen. The icon is updated and the mode name is committed to preferences
     * synchronously. A null or empty toastMsg, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // Don't shuffle the service's playlist again if it is our own playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = (playlist != null) && audioPlaylist.isSameInstance(playlist);
                if (!sameList) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences shared = getPrefs();
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup as getShuffleMode: the stored "REPEAT_MODE" name with OFF as default. The
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences shared = getPrefs();
        if (shared != null) {
            String repeatModeName = shared.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF uses the plain repeat icon in the dimmer tintActive. ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS keeps the plain icon, both in tintNormal. The final SRC_IN
     * filter sets the colour actually shown.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {

            int color;
            switch (mode) {

                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintActive;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintNormal;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintNormal;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintActive;
                    break;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The service is told first so the track playing now follows the new mode. Then the local
     * list, the icon and the stored preference are updated. Toast handling is the same as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences shared = getPrefs();
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Records the request, then checks storage permission. If it is missing, either a rationale
     * dialog or the system prompt is shown, and the method returns with the request still pending.
     * onRequestPermissionsResult finishes the job. If it is granted, the request code is mapped to
     * a RingtoneManager type (for example REQUEST_SET_ALARM_SOUND, 3, becomes TYPE_ALARM), the
     * service is started, and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int type, int which) {

        permissionRequestCode = type;
        permissionTrack = which;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                switch (whichButton) {

                                    // OK and Cancel share this listener, so the button id tells
                                    // them apart. Only OK requests the permission, using the
                                    // stored request code as the request code.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio612288.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {

                                permissionRequestCode = -1;
                                permissionTrack = -1;
                            }
                        }
                );
                // Returning here leaves permissionTrack set, because the result callback needs it
                // to know which track to use.
                return;
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }
        else {
            int ringtoneType;
            switch (type) {

                case REQUEST_SET_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(which, ringtoneType);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(which, ringtoneType);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(which, ringtoneType);
                    break;
            }
        }

        permissionRequestCode = -1;
        permissionTrack = -1;
    }

    /**
     * Before Android M (API 23) the write-settings check does not exist, so true is returned. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending request and offers to open the system screen for granting write-settings
     * access to this package. The result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION, which re-enters setRingtoneWithPermission if access was
     * granted. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int which) {

        permissionRequestCode = type;
        permissionTrack = which;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        switch (whichButton) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev894708.app1053564"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        permissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Only the write-settings round trip is handled here. If access was granted and a request is
     * still pending, the ringtone flow continues with the storage check. Otherwise the pending
     * request is dropped. Other codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {

            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) &&
                        (permissionTrack != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrack);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the stored ringtone code (1 to 3), so it picks the RingtoneManager type
     * directly, and the track comes from permissionTrack. A denied or cancelled prompt (empty or
     * non-granted results) starts nothing. The pending fields are cleared after every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        int ringtoneType;
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(permissionTrack, ringtoneType);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(permissionTrack, ringtoneType);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(permissionTrack, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrack = -1;
    }

    /**
     * Null or empty messages are ignored. One Toast instance is reused and its text replaced, so
     * quick taps on shuffle or repeat update a single toast instead of queueing several.
     */
    private void showToast(String msg) {

        if ((msg == null) || (msg.length() == 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {

            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so it must switch on the button id.
     * Dismissing by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and playing this screen's playlist.
     * Otherwise play is shown, even while another playlist plays. The button views are looked up
     * once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = ((playing) && (isPlayingPlaylist()));

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * False for null and for the uri whose stream lookup failed last. onPrepareDialog uses it to
     * skip a second remote lookup for a stream that just failed.
     */
    private boolean isNewStreamUri(String uri) {

        return ((uri != null) &&
                (!uri.equals(lastFailedStreamUri)));
    }

    /**
     * Checks, in this order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones a phone radio. Each failure shows its own toast. Only then is
     * SetRingtoneService started with the item, the playlist's audio folder and the type, and its
     * outcome arrives later as a broadcast. An index of -1 lands on the "could not get selected
     * item" toast.
     */
    private void startSetRingtone(int which, int ringtoneType) {

        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(which)) {
                    item = playlist.get(which);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                    }
                    else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The cached view is also what the blinker toggles, so blinking only works after the first
     * call here has found it.
     */
    private TextView timeCurrentView;
    private void setCurrentTimeText(String msg) {

        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(msg);
        }
    }

    private TextView timeTotalView;
    private void setTotalTimeText(String msg) {

        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(msg);
        }
    }

    private TextView trackTitleView;
    /**
     * Records the text in statusText before showing it, so the saved state and the Stopped and
     * now-playing handlers see the same value. The view is looked up again after playTrack or
     * onStop null the cache.
     */
    private void setTitleText(String msg) {

        statusText = msg;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Rebuilds the player controls from the service. seekBar is looked up on each call, and the
     * method returns early when the layout has none. Without a bound service playing this
     * playlist, everything resets to "0:00" and no_track, blinking stops and the list is redrawn.
     * Otherwise the bar range comes from the track duration and both times are set. The progress
     * loop restarts while playing, and the seek listener is attached again because onStop drops
     * seekBar.
     */
    private void updatePlayerState() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) ||
            (!isPlayingPlaylist())) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));

            resetBlink();

            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
            if (rvAdapter != null) {
                rvAdapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        // Before the player is prepared, duration and position are not available, so only the
        // progress is zeroed.
        if (audioService.isPrepared()) {

            seekBar.setMax(audioService.getDuration());

            if ((trackTitleView == null) || // If activity was interrupted while the track
                (statusText == null) ||     // was playing, it may have forgotten what it
                statusText.equals(getString(R.string.no_track))) {   // was displaying.
                setTitleText(audioService.getNowPlayingText());
            }

            String timeString;
            int duration;
            int elapsed = audioService.getCurrentPosition();

            if (elapsed != -1) {

                seekBar.setProgress(elapsed);
                timeString = TimeFormatter.format(elapsed);
            }
            else  {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);

            duration = audioService.getDuration();

            // A duration of -1 means unknown and shows as "0:00", the same as an unknown position.
            if (duration != -1) {

                timeString = TimeFormatter.format(duration);
            }
            else {
                timeString = "0:00";
            }

            setTotalTimeText(timeString);

            // apply seekbar/time updates
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // Only user drags matter. The service seeks only when it plays this playlist, but the
        // elapsed text follows the thumb in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {

                if ((fromUser == true) && (audioService != null))
                {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True only when the service is bound, a local list exists and the service's playlist counts
     * as the same playlist. Most UI decisions about "our" playback depend on this.
     */
    private boolean isPlayingPlaylist() {

        return ((audioService != null) &&
                (playlist != null) &&
                 playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A named, private preferences file that holds the shuffle and repeat modes. savePlaybackState
     * and refreshList use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences(
                "com.mivorio.dev894708.app1053564.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it, with
     * RecyclerView.NO_POSITION stored as row 0. The playback state name and current index are
     * stored only when a playlist exists. It does nothing before onCreate has made the layout
     * manager.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
        if (shared != null) {

            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {

                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Needs both the blinker and the cached time view. It then stops the blinking and leaves the
     * time visible, so a blink that stopped while hidden does not leave the time invisible.
     */
    private void resetBlink() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts it at the list's current index, or 0
     * without a list. Pause and stop go to the service as intents. Prev and next drive the service
     * when it plays this list. Otherwise they only move the local current index and redraw, and
     * with no list a toast is shown. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Creates the adapter the first time and swaps in the new playlist afterwards. It then scrolls
     * to the row saved by savePlaybackState. A pending auto-play starts only when the service is
     * stopped, or paused on a different playlist, so a paused track from this list is not
     * replaced. The request is cleared whether or not it played.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this,
                            playlist, R.layout.audio_list_row_audio612288));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
        if (shared != null) {
            int lastIndex = shared.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {

                // For example, if the service is paused on this same playlist, nothing starts. If
                // it is paused on another list, autoPlayTrack starts.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!sameList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!sameList))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Publishes a playlist built with settings only, not with the resource arrays, as the
     * manager's current playlist. It then sends the ids of the track arrays so the manager can
     * fill the playlist in, and asks it to save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio612288_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = ASSET_PATH;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio612288_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio612288_track_files);
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio612288_track_titles);
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio612288_track_descriptions);
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio612288_track_types);
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", "Audio612288_playlist.json");
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The static current playlist must be set before the service starts, because the SAVE action
     * writes whatever list is current at that time.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.action.SAVE",
                null, this, Audio612288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1053564.PlaylistManager.extra.FILENAME", "Audio612288_playlist.json");

        Audio612288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the current index first, so the list handed to the service already points at the
     * requested track. The item is taken from the adapter, and without an adapter or item nothing
     * is sent. trackTitleView is nulled so the next updatePlayerState reads the title from the
     * service. If the service is not bound yet, it is bound with the play intent, and the
     * connection callback refreshes the controls.
     */
    private void playTrack(int which) {

        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter rvAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (rvAdapter != null) ? (AudioItem) rvAdapter.getItem(which) : null;
        if ((item != null) &&
            (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", which);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerState();
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track position.
     * onContextItemSelected relies on this: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info, 11 to 19 the cache and the player, each where its handler would act. The ringtone
     * entry is offered only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Nothing is added for a missing playlist or an out-of-range position, so the menu stays
        // empty.
        if ((playlist != null) && (playlist.isValidIndex(position))) {

            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled) && (hasPhoneService())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The play and resume, pause and stop entries depend on this row being the current
            // track of the playlist the service is playing.
            boolean isCurrentAudioTrack = ((audioService != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(position)));
            if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if ((item != null) && (cacheService != null)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if ((isCurrentAudioTrack) && (audioService.isPaused())) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentAudioTrack) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Going back to the start is offered either for the current track, which can seek, or
            // when the cache service is bound, which can reset a stored position.
            if ((audioService != null) && ((isCurrentAudioTrack) || (cacheService != null))) {
                menu.add(18, position, 0, R.string.audio_context_menu_go_to_start);
            }
            if (item != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The item id carries the row position, and -1 means the item did not come from
     * onCreateItemContextMenu. Handled groups return true. A disabled ringtone, notification,
     * alarm or share group falls through to the final return and still counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Write-settings access is checked before storage permission. Each route stores the
            // group's request code and row so the asynchronous permission results can finish the
            // request.
            case 1:     // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, which);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, which);
                    }
                    return true;
                }
                break;

            case 2:     // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, which);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, which);
                    }
                    return true;
                }
                break;

            case 3:     // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, which);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, which);
                    }
                    return true;
                }
                break;

            // Builds the share text for the chosen row and opens the system share sheet. A missing
            // playlist or item shows an error toast instead, and a share text of length zero is
            // replaced by the app-name message.
            case 4:     // Share
                if (shareEnabled) {
                    Intent intent = null;
                    int msgId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(which);
                        if (audioItem != null) {
                            String shareMsg = buildTrackText(audioItem);
                            if (shareMsg.length() == 0) {
                                shareMsg = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        }
                        else {
                            msgId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        msgId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    else {
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Only records the item and shows the progress dialog (3). The fetch itself starts in
            // onPrepareDialog, and its result leads to the info dialog (2) through showTrackInfo.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(which);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Builds a PLAY intent that lets AudioService start this track once the download
            // finishes. It carries the index, playlist id and manager prefix, the title, and a
            // PendingIntent that reloads the saved playlist. Each PendingIntent gets a fresh
            // IdGenerator request code so it does not replace an earlier one. The download goes
            // straight to the bound cache service, or otherwise to AudioCacheService as a DOWNLOAD
            // intent with autoplay extras.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(which);
                    if ((audioItem != null) &&
                        (audioItem.isDownloadable()) &&
                        (!audioItem.type.isLiveStream())) {

                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev894708.app1053564.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev894708.app1053564.extra.TRACK_INDEX", which);
                        intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio612288_PlaylistManager.getPackagePrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            intent.putExtra("com.mivorio.dev894708.app1053564.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio612288_PlaylistManager.createLoadIntent(this,
                                "Audio612288_playlist.json");
                        intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);

                        if (pendingIntent != null) {

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                        pendingIntent);
                            }
                            else {
                                Intent dlIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI",
                                        audioItem.uri);
                                dlIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(dlIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same downloadable, not-live checks as download-and-play, but no play intent is
            // attached and AUTOPLAY is false.
            case 12: // Download without autoplay
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(which);
                    if ((audioItem != null) &&
                        (audioItem.isDownloadable()) &&
                        (!audioItem.type.isLiveStream())) {

                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent dlIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI",
                                    audioItem.uri);
                            dlIntent.putExtra("com.mivorio.dev894708.app1053564.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service, because there is no intent fallback as
            // download and delete have.
            case 13:
                if ((playlist != null) &&
                    (cacheService != null)) {
                    AudioItem audioItem = playlist.get(which);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                playTrack(which);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Re-checks that the row is still the service's current track, because the menu may be
            // stale. The error count and pending resume are cleared before pausing.
            case 16: // Pause
                if ((audioService != null) &&
                    (playlist != null)) {
                    boolean isCurrentAudioTrack = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(which)));
                    if (isCurrentAudioTrack) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // Stop
                if ((audioService != null) &&
                    (playlist != null)) {
                    boolean isCurrentAudioTrack = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(which)));
                    if (isCurrentAudioTrack) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the current track the player seeks to 0 and the cached position resets too. For
            // any other row only the cached position resets, and only if the cache service is
            // bound. The list is redrawn only when something changed.
            case 18: // Rewind
                if ((audioService != null) &&
                    (playlist != null)) {
                    boolean handled = false;
                    boolean isCurrentAudioTrack = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(which)));
                    if (isCurrentAudioTrack) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        handled = true;

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(which), 0);
                        }
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(which), 0);
                            handled = true;
                        }
                    }
                    if (handled) {

                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or otherwise through a DELETE
            // intent to AudioCacheService.
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(which);
                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent dlIntent = new Intent("com.mivorio.dev894708.app1053564.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev894708.app1053564.extra.FROM_URI",
                                    audioItem.uri);
                            startService(dlIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612288_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Mirrors the audio service's local broadcasts in the controls. Every broadcast is ignored
     * unless the service is playing this screen's playlist. The STATE_CHANGED state extra must be
     * the name of a PlaybackState constant.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev894708.app1053564.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.STATE");
                intent.getIntExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                    // A new track is starting, so the title comes from the service, the progress
                    // and time reset to zero, and blinking stops.
                    case Preparing:

                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Set the play/pause buttons back to their playing state.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused is the only state that starts the time blinking. Playing, Preparing
                    // and Stopped all call resetBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Let the time string flashing begin.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar is looked up again because onStop may have nulled it. The title
                    // is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row play state follows the service.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev894708.app1053564.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int pos = intent.getIntExtra("com.mivorio.dev894708.app1053564.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev894708.app1053564.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty or missing text becomes no_track. A real text is blanked while the
                // service is stopped and the title is not already no_track, which matches the
                // Stopped handling.
                String extra = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.NOW_PLAYING_TEXT");
                if ((extra != null) &&
                    (extra.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        extra = "";
                    }
                }
                else {
                    extra = getString(R.string.no_track);
                }
                setTitleText(extra);
            }
            else if ("com.mivorio.dev894708.app1053564.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev894708.app1053564.broadcast.ERROR".equals(action)) {

                String errorMsg = intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitleText(errorMsg);
                }
            }
        }
    }
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Runs off the main thread after each cache-service connection and reconciles cache entries
     * with the files on disk and with playback. The `activity` field must be set before execute,
     * as cacheConnection does. It returns whether any status changed, and onPostExecute redraws
     * the list only in that case. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio612288 activity;

        @Override
        protected final Object doInBackground(Object... arg) {

            boolean hasNewStatus = false;
            if ((activity.playlist != null) &&
                (activity.cacheService != null)) {

                boolean cacheReadable = ConnectivityCheck.isCacheReadable();
                boolean downloadAllowed = ConnectivityCheck.isDownloadAllowed();
                boolean isPlayingPlaylist = false;

                // With the audio service bound, the loop also updates playback states. When
                // another playlist is playing, the current item is AudioItem.empty(), so no row
                // counts as current.
                if (activity.audioService != null) {

                    isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlayingPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i=0; i<itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = (item.isSameAs(currentItem));

                        // A cached entry whose file check fails becomes uncached. A DOWNLOADED
                        // entry becomes cached when its file exists, and NONE when it does not.
                        // Either outcome counts as a change.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            if (ci.cached) {
                                // A cached entry stays valid only while the cache is readable and
                                // its file exists. Otherwise it is marked uncached.
                                boolean cacheValid = ((cacheReadable) &&
                                        (activity.cacheService != null) &&
                                        (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(ci.fileName)).exists()));
                                if (!cacheValid) {
                                    activity.cacheService.setCached(uri, false);
                                    hasNewStatus = true;
                                }
                            }
                            else if (ci.status == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheValid = ((cacheReadable) &&
                                        (activity.cacheService != null) &&
                                        (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(ci.fileName)).exists()));
                                if (cacheValid) {
                                    activity.cacheService.setCached(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasNewStatus = true;
                            }

                            CacheItem.CacheState downloadStatus = ci.status;
                            // Queued downloads are started only while downloads are allowed,
                            // and only for downloadable, non-live items.
                            if ((downloadAllowed) && (downloadStatus == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((downloadStatus == CacheItem.CacheState.PLAYING) ||
                                        (downloadStatus == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingPlaylist || !isCurrentItem) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasNewStatus = true;
                                }
                            }
                        }

                        // From here on only the current item of the playlist being played is
                        // handled. It gets STREAMING or PLAYING while playing, or PAUSED while
                        // paused. A stopped player leaves its status alone.
                        if (!isPlayingPlaylist || !isCurrentItem) {
                            continue;
                        }

                        CacheItem.CacheState cacheState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;
                        }
                        else {
                            continue;
                        }

                        activity.cacheService.setStatus(uri, cacheState);
                        hasNewStatus = true;
                    }
                }
                else {
                    // Without the audio service, only the file-validity pass runs. Queued
                    // downloads and play states are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i=0; i<itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            if (ci.cached) {
                                boolean cacheValid = ((cacheReadable) &&
                                        (activity.cacheService != null) &&
                                        (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(ci.fileName)).exists()));
                                if (!cacheValid) {
                                    activity.cacheService.setCached(uri, false);
                                    hasNewStatus = true;
                                }
                            }
                            else if (ci.status == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheValid = ((cacheReadable) &&
                                        (activity.cacheService != null) &&
                                        (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(ci.fileName)).exists()));
                                if (cacheValid) {
                                    activity.cacheService.setCached(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasNewStatus = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

                // Playlist exists but Cache Service hasn't started yet.
                AudioCacheService cs = activity.cacheService;
            }

            // Boxed because the raw AsyncTask hands results to onPostExecute as Object.
            return new Boolean(hasNewStatus);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws only when the task was not cancelled, something
         * changed, and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean hasNewStatus = (Boolean) result;
            if ((!isCancelled()) && (hasNewStatus) && (activity.recyclerView != null)) {
                RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    private CacheSyncTask syncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * May be called from a background thread, so the work is posted to the main-thread handler.
     * The progress dialog (3) is removed, the info fields are filled and the info dialog (2) is
     * shown. A non-empty StreamInfo adds its song title after two line separators, so item "Radio"
     * with song "Tune" gives "Radio", a blank line, then "Tune". It also adds the online or
     * offline status and the listener and bitrate figures. Artist, album and year are cleared.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {

            final AudioItem finalItem = item;
            final StreamInfo si = info;

            handler.post(new Runnable() {

                public void run() {

                    removeDialog(3);
                    String shoutcastMsg = "";
                    if ((si != null) &&
                        (si != StreamInfo.empty())) {

                        String lineSeparator = System.getProperty("line.separator");

                        if (si.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title +
                                    lineSeparator + lineSeparator + si.getSongTitle();
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                        }

                        // A non-zero status selects the online text. The listener figures and
                        // bitrate are passed into the format strings.
                        shoutcastMsg =
                                getString(((si.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, si.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, si.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, si.bitrate);
                    }
                    else {
                        trackInfoTitle = finalItem.title;
                    }

                    trackInfoShoutcast = shoutcastMsg;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStreamUri(finalItem.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track-info view, whose OK and cancel both clear showingTrackInfo so a later
     * save does not restore it. Dialog 3 is the indeterminate progress dialog. Cancelling it
     * cancels the running fetch and removes the dialog, so the next showDialog(3) builds a new one
     * and onPrepareDialog starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2: {

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For dialog 2 each
     * optional section is shown with its heading, line and text, or all three are hidden when the
     * text is empty. A title of length zero shows track_has_no_title. For dialog 3 the metadata
     * fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if ((showingTrackInfo) && (trackInfoView != null)) {

                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title))));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView content = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null) {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                content = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null) {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                content = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null) {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                content = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null) {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                content = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null) {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
                        // Scrolling earlier would have no height to scroll into.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {

                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }
            }
        }

        else if (id == 3) {

            AudioItem item = pendingItem;
            if (item != null) {

                // Live streams go to a remote lookup unless their uri failed last time, in which
                // case empty StreamInfo is shown at once. Other items read local metadata, from an
                // asset file descriptor or from the uri.
                if (item.type.isLiveStream()) {

                    if (isNewStreamUri(item.uri)) {

                        pendingItem = item;
                        RemoteInfoTask task = new RemoteInfoTask(new DownloadListenerAdapter(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    MetadataCallback listener = new MetadataDialogCallback(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {

                            // Asset tracks are opened under the playlist's audioFolder when one is
                            // set. For example, folder "tracks" and uri "a.mp3" open
                            // "tracks/a.mp3". Until the playlist is in, the screen's own folder
                            // is used.
                            String trackUri = item.uri;
                            String audioFolder = (playlist != null) ? playlist.audioFolder : ASSET_PATH;
                            if ((audioFolder != null) &&
                                    (!"".equals(audioFolder))) {
                                trackUri = audioFolder + "/" + trackUri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUri)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TitleOnlyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {

                // With no pending item there is nothing to fetch, so an error is posted instead of
                // leaving the progress dialog open.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    private int rotation = -1;
    /**
     * -1 means no auto-play request. onCreate fills it from the launch intent, and it is cleared
     * once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Wires up the controls bar and click listeners, creates the list, and restores the track-info
     * and menu state from the bundle. It then gets the playlist going: when the manager service is
     * idle, an expandable playlist is loaded through it and any other is built in place from
     * resource arrays. When the manager is already busy, its broadcast will deliver the list.
     * Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612288_activity_title);

        ViewStub containerStub = findViewById(R.id.music_controls);
        if (containerStub != null) {
            containerStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            containerStub.setInflatedId(View.NO_ID);
            View inflatedControls = containerStub.inflate();
            if (inflatedControls == null) {
                containerStub.setVisibility(View.GONE);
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

        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Recycler view init
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme colour id is resolved once per instance and reused by the share fallbacks.
        if (themeColor == -1) {
            themeColor = AppInfo.getNameId(this);
        }

        boolean trackInfoIsShowing = false;
        if (savedInstanceState != null) {

            trackInfoIsShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoIsShowing;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was running when the activity went away counts as showing info, so the
            // playlist loads with a maximum age of 0 instead of one day.
            if (pendingItem != null) {
                trackInfoIsShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Initialize the playlist
        if (!Audio612288_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612288_track_types,
                    R.array.Audio612288_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000L is 86,400,000 ms, one day. While the info dialog is being
                // restored, 0 is passed instead.
                loadPlaylist(((showingTrackInfo) || (trackInfoIsShowing)) ? 0 : 24*60*60*1000L);
            }
            else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = ASSET_PATH;
                builder = builder.fromResources(this,
                        R.array.Audio612288_track_files,
                        R.array.Audio612288_track_titles,
                        R.array.Audio612288_track_descriptions,
                        R.array.Audio612288_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // After a restore the expandable flags come from the bundle. Only a fresh launch works
            // them out from the resource arrays again.
            if (savedInstanceState == null) { // Fresh activity launch, not configuration change or restore.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio612288_track_types,
                                R.array.Audio612288_track_files);
            }

            // If the manager is still expanding, the spinner is shown again. If the menu item does
            // not exist yet, it is only flagged.
            if (Audio612288_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout topFrame = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, topFrame);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);

    }

    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinking posts itself again and again, holding the activity until stopped.
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Any repeat value outside the three cases ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {

            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem subMenuItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {

            SubMenu repeatModeSubMenu = menuItem.getSubMenu();
            if (repeatModeSubMenu != null) {

                MenuItem subMenuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    default:
                    case OFF:
                        subMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that set result to false also let the superclass handle the item. The shuffle entries
     * do this even after changing the mode, and the repeat entries do it when there is no
     * playlist. For sharing, a prepared service's now-playing text comes first, and a shareable
     * uri is appended. Otherwise buildTrackText runs on the list's current item, and an empty
     * result falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                if ((playlist != null) && (playlist.isValidIndex(playlist.getCurrentIndex()))) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.share:
                String shareMsg = "";
                if ((audioService != null) && (audioService.isPrepared())) {

                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        shareMsg = getString(R.string.listening_to, trackName);
                    }

                    AudioItem internetItem = audioService.getCurrentItem();
                    if ((internetItem != null) && (internetItem.isShareable())) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }
                        shareMsg += internetItem.uri;
                    }
                }
                else {

                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareMsg = buildTrackText(playlist.getCurrentItem());
                    }
                }

                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(intent);

                result = true;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.stop:

                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:

                // The scroll position is saved first, so the rebuilt list can return to the same
                // rows when refreshList runs after expanding.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when sharing is off.
     * The refresh item is kept only for expandable playlists, and a spin requested before the menu
     * existed is started here. Otherwise refreshItem is nulled so the spinner calls skip the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Only expandable playlists are re-checked. The manager's stored status picks the next step:
     * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            CacheState state = Audio612288_PlaylistManager.readStatus(this);
            if (state == CacheState.EXPANDED) {
                expandPlaylist();
            }
            else if (state == CacheState.SAVED) {
                loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service with a START intent once per start. bindRequested blocks a second
     * bind while the connection is pending. The cache service is bound too, and cacheBound records
     * whether that bind call succeeded. Each receiver is registered only if the field is null, and
     * onStop nulls them, which keeps registration and unregistration paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound) {

            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev894708.app1053564.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev894708.app1053564.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1053564.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1053564.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1053564.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1053564.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1053564.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1053564.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev894708.app1053564.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev894708.app1053564.Audio612288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerState();

    }

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Undoes onStart. The playlist is saved unless a save is already running, and the sync task is
     * cancelled before the cache binding goes away. Both services are unbound and the three
     * receivers unregistered. The cached title and seek bar views are dropped so the next start
     * reads fresh values and attaches the listener again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) &&
                (!Audio612288_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested) {

            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;  // forces re-reading of text from audio service
        seekBar = null;  // for reassignment of listener when we come back

        stopRefreshAnimation();
    }

    /**
     * Marks that the activity is being kept for a configuration change. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is saved so an interrupted fetch
     * can restart. The dialog's scroll offset is captured only while the info dialog is showing
     * and its view exists. Otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list scroll position and playback state whenever the screen leaves the foreground,
     * before onStop can unbind anything.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedForConfig = false;
    }

}
