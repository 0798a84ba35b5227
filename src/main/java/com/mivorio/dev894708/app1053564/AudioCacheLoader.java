package com.mivorio.dev894708.app1053564;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache index file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file name and answers LOADED; FILE_NOT_FOUND, CANCELLED or ERROR otherwise. The extras of the
 * request (FILENAME, MERGE_AND_DELETE) are echoed.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader(){
		super("AudioCacheLoader");
	}

	/**
	 * The index is one line per item: key, file name, cached, status and position, split by tabs.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map=new AudioCacheMap(null);
		try (BufferedReader reader=new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))){
			String line;
			while ((line=reader.readLine())!=null){
				String[] fields=line.split("\t", -1);
				if (fields.length!=5){
					throw new IOException("Bad cache index line in "+filename);
				}
				CacheItem item=CacheItem.empty();
				item.fileName=fields[1];
				item.cached=Boolean.parseBoolean(fields[2]);
				item.status=CacheItem.CacheState.valueOf(fields[3]);
				item.position=Integer.parseInt(fields[4]);
				map.items.put(fields[0], item);
			}
		}
		return map;
	}

	@Override
	public void onDestroy(){
		cancelled=true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map=read(this, filename);
			if (cancelled){
				result="CANCELLED";
			} else {
				AudioCacheService.registerMap(filename, map);
				result="LOADED";
			}
		} catch (FileNotFoundException e){
			result="FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e){
			result="ERROR";
		}
		Intent reply=new Intent("com.mivorio.dev894708.app1053564.AudioCacheLoader.broadcast."+result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
