package com.mivorio.dev894708.app1053564;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index of one cache file: a CacheItem for each track URI. The files themselves lie in
 * one directory on external storage, shared by all cache files. A download goes to a temporary
 * file there, which setCached(key, true) moves to its final name.
 */
public class AudioCacheMap {
	interface Callback {
		void onFileDeleted(String key, String fileName, boolean deleted);
	}

	static final AudioCacheMap EMPTY=new AudioCacheMap(null);
	private static final String TEMP_SUFFIX=".tmp";

	/**
	 * Concurrent, because AudioCacheSaver and AudioCacheUpdater read it off the main thread.
	 */
	final Map<String, CacheItem> items=new ConcurrentHashMap<>();
	AudioCacheControl.StatusListener statusListener;
	Callback callback;

	AudioCacheMap(Callback callback){
		this.callback=callback;
	}

	private CacheItem find(String key){
		return (key==null) ? null : items.get(key);
	}

	private CacheItem obtain(String key){
		CacheItem item=find(key);
		if (item==null){
			item=CacheItem.empty();
			if (key!=null){
				items.put(key, item);
			}
		}
		return item;
	}

	/**
	 * The entries of the other map are added, and replace this map's entries for the same keys.
	 */
	void merge(AudioCacheMap other){
		if (other!=null){
			items.putAll(other.items);
		}
	}

	boolean contains(String key){
		return find(key)!=null;
	}

	void setState(String key, CacheItem.CacheState state){
		CacheItem item=obtain(key);
		if (item.status!=state){
			item.status=state;
			if (statusListener!=null){
				statusListener.onStatusChanged(key, state);
			}
		}
	}

	CacheItem.CacheState getState(String key){
		CacheItem item=find(key);
		return (item==null) ? CacheItem.CacheState.NONE : item.status;
	}

	void setCached(String key, boolean cached){
		CacheItem item=obtain(key);
		if (cached && item.fileName.endsWith(TEMP_SUFFIX)){
			String name=item.fileName.substring(0, item.fileName.length()-TEMP_SUFFIX.length());
			File temp=new File(getDirectory(), item.fileName);
			if (temp.exists()){
				temp.renameTo(new File(getDirectory(), name));
			}
			item.fileName=name;
		}
		item.cached=cached;
	}

	boolean isCached(String key){
		CacheItem item=find(key);
		return item!=null && item.cached;
	}

	/**
	 * Takes a key, or the fileName of an item. Returns "" when there is no file name.
	 */
	String getFilePath(String key){
		CacheItem item=find(key);
		String name=(item!=null) ? item.fileName : key;
		if (name==null || name.length()==0 || name.indexOf('/')>=0){
			return "";
		}
		return new File(getDirectory(), name).getPath();
	}

	String getDirectory(){
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev894708.app1053564/files/audio_cache").getPath();
	}

	String getTempPath(String key){
		String name=Integer.toHexString(key.hashCode())+"_"+URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name+TEMP_SUFFIX).getPath();
	}

	void setPath(String key, String path){
		obtain(key).fileName=new File(path).getName();
	}

	CacheItem getItem(String key){
		CacheItem item=find(key);
		return (item!=null) ? item : CacheItem.empty();
	}

	void setProgress(String key, int progress){
		obtain(key).progress=progress;
	}

	void setPosition(String key, int position){
		CacheItem item=find(key);
		if (item!=null){
			item.position=position;
		}
	}
}
