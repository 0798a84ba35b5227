package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network is up and whether the cache directory on external storage can be used.
 */
final class ConnectivityCheck {
	/**
	 * The application context, handed on by AudioCacheService.
	 */
	static Context context;

	private ConnectivityCheck(){
	}

	static boolean isAvailable(){
		ConnectivityManager manager=(context==null) ? null : (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=(manager==null) ? null : manager.getActiveNetworkInfo();
		return info!=null && info.isConnected();
	}

	static boolean isCacheReadable(){
		String state=Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	static boolean isDownloadAllowed(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && isAvailable();
	}
}
