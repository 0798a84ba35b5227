package com.mivorio.dev894708.app1053564;

/**
 * What a bound client can do with the audio cache of AudioCacheService.
 */
public interface AudioCacheControl {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	void selectFile(String filename);

	boolean hasItem(String key);

	CacheItem getItem(String key);

	String getFilePath(String key);

	boolean isCached(String key);

	void setCached(String key, boolean cached);

	void setStatus(String key, CacheItem.CacheState state);

	void setProgress(String key, int progress);

	/**
	 * Saves the playback position (ms) of a cached track; AudioService resumes the track from it.
	 */
	void setPosition(String key, int position);

	void cancelDownload(String key);
}
