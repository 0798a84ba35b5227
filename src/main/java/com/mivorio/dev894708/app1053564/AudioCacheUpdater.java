package com.mivorio.dev894708.app1053564;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, downloaded to PATH) as cached in the index file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has selected: in the map registered
 * under that name, else in the file itself. Answers SAVED, CANCELLED or ERROR with the request's
 * extras; after SAVED, PATH is where the file now lies. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID=3;
	private volatile boolean cancelled;

	public AudioCacheUpdater(){
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
	}

	@Override
	public void onDestroy(){
		cancelled=true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.AUDIO_CACHE_FILENAME");
		String key=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.KEY");
		String path=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.PATH");
		Intent reply=new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		String result;
		try {
			AudioCacheMap map=AudioCacheService.getCacheMap(filename);
			if (map==null){
				try {
					map=AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e){
					map=new AudioCacheMap(null);
				}
			}
			if (cancelled){
				result="CANCELLED";
			} else {
				map.setPath(key, path);
				map.setCached(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, filename, map);
				reply.putExtra("com.mivorio.dev894708.app1053564.extra.PATH", map.getFilePath(key));
				result="SAVED";
			}
		} catch (IOException | RuntimeException e){
			result="ERROR";
		}
		reply.setAction("com.mivorio.dev894708.app1053564.AudioCacheUpdater.broadcast."+result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
