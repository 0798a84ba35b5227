/*
 * Specializes the Audio612286 screen by overriding each of its hooks with this screen's asset
 * path, title, row layout, track arrays and playlist manager. The playlist hooks go to static
 * methods of Audio611720_PlaylistManager, so the current playlist is read and set there rather
 * than through a field of this activity. The four factory hooks build the Audio611720 helpers,
 * each given this activity and, where the hook takes one, the item.
 */
package com.mivorio.dev894708.app1053564;

import android.content.Intent;

/**
 * The screen of Audio612286 with its own playlist, shown through its own manager, and its own
 * track info helpers.
 */
public class Audio611720 extends Audio612286
{
	@Override
	protected String getScreenName()
	{
		return "Audio611720";
	}

	@Override
	protected String getAssetPath()
	{
		return "Audio611720/playlist_1053564_894708_611720";
	}

	@Override
	protected int getTitleId()
	{
		return R.string.Audio611720_activity_title;
	}

	@Override
	protected int getRowLayoutId()
	{
		return R.layout.audio_list_row_audio611720;
	}

	@Override
	protected int[] getTrackArrayIds()
	{
		// A new array is built on every call, with the files, titles, descriptions and types
		// arrays in that order.
		return new int[] { R.array.Audio611720_track_files, R.array.Audio611720_track_titles,
				R.array.Audio611720_track_descriptions, R.array.Audio611720_track_types };
	}

	@Override
	protected Class<?> getPlaylistManagerClass()
	{
		return Audio611720_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix()
	{
		return Audio611720_PlaylistManager.getPrefix();
	}

	@Override
	protected Intent createPlaylistLoadIntent(String filename)
	{
		return Audio611720_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected CacheState readPlaylistStatus()
	{
		return Audio611720_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isPlaylistLoading()
	{
		return Audio611720_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isPlaylistExpanding()
	{
		return Audio611720_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistBusy()
	{
		// The busy state reported here is only the manager's saving state. Loading and expanding
		// have their own hooks above.
		return Audio611720_PlaylistManager.isSaving(this);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Audio611720_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist p)
	{
		Audio611720_PlaylistManager.setCurrentPlaylist(p);
	}

	@Override
	protected Runnable createTrackInfoFailedRunnable()
	{
		return new Audio611720TrackInfoFailedRunnable(this);
	}

	@Override
	protected RemoteInfoTask.DownloadListener createStreamInfoListener(AudioItem item)
	{
		return new Audio611720StreamInfoListener(this, item);
	}

	@Override
	protected MetadataCallback createMetadataCallback(AudioItem item)
	{
		return new Audio611720MetadataCallback(this, item);
	}

	@Override
	protected Runnable createTitleOnlyRunnable(AudioItem item)
	{
		return new Audio611720TitleOnlyRunnable(this, item);
	}
}
