package com.mivorio.dev894708.app1053564;

/**
 * One entry of an audio cache index, kept under the track's URI.
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Name of the file inside the cache directory; empty while there is none.
	 */
	public String fileName="";
	public boolean cached;
	public CacheState status=CacheState.NONE;
	public int progress;
	/**
	 * Saved playback position in milliseconds.
	 */
	public int position;

	public static CacheItem empty(){
		return new CacheItem();
	}
}
