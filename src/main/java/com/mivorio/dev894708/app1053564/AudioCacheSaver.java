/*
 * Serializes an AudioCacheMap into a private app file and reports the outcome by a local broadcast
 * whose action ends in the result word. The foreground notification is posted in onCreate, before
 * any request is handled. Requests run one at a time on the IntentService worker thread. onDestroy
 * sets a volatile flag that onHandleIntent checks before it writes.
 */
package com.mivorio.dev894708.app1053564;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that index file, and answers
 * SAVED, CANCELLED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID=2;
	private volatile boolean cancelled;

	public AudioCacheSaver(){
		super("AudioCacheSaver");
	}

	/**
	 * On the channel that AudioCacheService creates.
	 */
	static Notification buildNotification(Context context){
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	/**
	 * Writes the format that AudioCacheLoader.read reads.
	 */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the file's contents, so each save rewrites the whole index instead
		// of appending to it.
		try (Writer writer=new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")){
			for (Map.Entry<String, CacheItem> entry : map.items.entrySet()){
				CacheItem item=entry.getValue();
				// Keys and file names must hold no tab or newline, or the line no longer splits
				// into the five fields AudioCacheLoader.read requires. Progress is not written.
				writer.write(entry.getKey()+"\t"+item.fileName+"\t"+item.cached+"\t"+item.status.name()+"\t"+item.position+"\n");
			}
		}
	}

	@Override
	public void onCreate(){
		super.onCreate();
		startForeground(NOTIFICATION_ID, buildNotification(this));
	}

	@Override
	public void onDestroy(){
		cancelled=true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		String filename=intent.getStringExtra("com.mivorio.dev894708.app1053564.extra.FILENAME");
		AudioCacheMap map=AudioCacheService.getCacheMap(filename);
		// ERROR is the default, so a FILENAME with no registered map answers ERROR and writes
		// nothing.
		String result="ERROR";
		if (cancelled){
			result="CANCELLED";
		} else if (map!=null){
			try {
				write(this, filename, map);
				result="SAVED";
			} catch (IOException | RuntimeException e){
				result="ERROR";
			}
		}
		Intent reply=new Intent("com.mivorio.dev894708.app1053564.AudioCacheSaver.broadcast."+result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, FILENAME included, are copied into the reply, so a receiver can
		// tell which index file the result is for.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
