/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage through
 * local broadcasts, each carrying the request's own extras plus the URI. onStartCommand runs on
 * the main thread before a request is queued, which lets a cancel act on the running download at
 * once. It also records the cancel time per URI so that a queued request is skipped when it comes
 * up. The running download's URI and timestamp live in volatile fields so the main thread can
 * match cancels against them. ProgressReporter relays progress from HttpFileFetcher and hands back
 * the shared cancel flag on each report.
 */
package com.mivorio.dev894708.app1053564;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev894708.app1053564.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev894708.app1053564.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev894708.app1053564.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev894708.app1053564.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev894708.app1053564.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev894708.app1053564.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev894708.app1053564.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev894708.app1053564.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev894708.app1053564.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev894708.app1053564.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev894708.app1053564.extra.PROGRESS_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev894708.app1053564.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev894708.app1053564.extra.TO_PATH";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev894708.app1053564.extra.TOTAL_BYTES";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev894708.app1053564.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Set by onHandleIntent for the request in progress and read by onStartCommand to decide
	 * whether a cancel targets it.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Cancel time by URI, so that a cancel also reaches a download that is still queued.
	 */
	private final Map<String, Long> cancels = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Replaced for each download so that onStartCommand and onDestroy can flag the one currently
	 * running.
	 */
	ProgressReporter progressListener;
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, null on missing arguments or an IOException (after an error
	 * broadcast), or throws IllegalArgumentException when no filename can be guessed.
	 */
	private File downloadFile(String uri, final String toPath,
							  String acceptHeader, Collection<String> unacceptableMimeTypes,
							  boolean overwrite,
							  final Intent originalIntent) {
		if (uri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		// A directory target gets a name from the URI, e.g. ".../docs/a.pdf" into "/sdcard/dl"
		// becomes "/sdcard/dl/a.pdf".
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(uri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}
		// An existing file is returned without fetching or a downloading broadcast, and the caller
		// still reports it as downloaded.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		WifiManager.WifiLock wifiLock = null;
		try {
			WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
			// get wifi lock if possible
			wifiLock = wifiManager.createWifiLock(
					WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock. A failed
				// acquire is only logged and the download goes ahead without it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			try {
				// let anyone know we are now downloading the file
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction(BROADCAST_DOWNLOADING);
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					downloadingIntent.putExtras(originalIntent.getExtras());
				}
				// Added after the copied extras so the actual URI and resolved absolute path
				// replace any caller values.
				downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
				downloadingIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
				broadcastManager.sendBroadcast(downloadingIntent);

				// Stored in the field before the blocking fetch starts so a cancel arriving on the
				// main thread can flag this reporter.
				progressListener = new ProgressReporter(uri,
						new Intent(originalIntent));
				HttpFileFetcher.download(uri, toFile, acceptHeader, unacceptableMimeTypes,
						progressListener);
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(uri, e.getMessage(), originalIntent);
				// A null result tells onHandleIntent not to send the downloaded broadcast, since
				// the error has already been sent.
				toFile = null;
			}
		} finally {
			// Runs on success and on any exception, so the Wi-Fi lock is never left held.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return toFile;
	}

    private void broadcastCancelled(String forUri, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) {
        	intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, forUri);

		broadcastManager.sendBroadcast(intent);
    }

	private void broadcastError(String forUri, String errorMessage,
                                Intent fromIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null) {
			intent.putExtras(fromIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, forUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the active download so its next progress report hands cancellation back to the
		// fetcher.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents still reach the queue because onStartCommand passes them to super; their
		// work is already done there.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// Removing the entry consumes the cancel for one request only. A cancel at 100 skips
		// requests stamped 90 or 100 but not 120, and a zero on either side always matches.
		Long cancelTime = cancels.remove(fromUri);
		cancelled = cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // Existing files are replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		// download the file
		File toFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader,
				unacceptableMimeTypes, overwrite, intent);

		// Checked again after the fetch because a cancel may arrive mid-download; a cancelled
		// broadcast then replaces the downloaded one even if a file was written.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (toFile != null) {
			// broadcast that file was downloaded
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(BROADCAST_DOWNLOADED);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				downloadedIntent.putExtras(intent.getExtras());
			}
			downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadedIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());

			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// Stored whether or not it hits the current download; the next handled request for
				// this URI consumes it.
				cancels.put(cancelUri, timestamp);

				boolean timeMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

				// A null URI cancels whatever is running regardless of time, and an empty one
				// matches nothing running. A cancel for "u" at 50 while "u" stamped 40 runs
				// matches.
				boolean uriMatch = cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timeMatch);
				if (uriMatch) {
                    cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * One per download, holding the URI and a copy of the request intent so progress broadcasts
	 * look like the others.
	 */
	private final class ProgressReporter implements
			HttpFileFetcher.FetchListener {
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			super();
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getThreshold() {
			// Progress is reported about every 5% of the total but never under 2 MiB, so minThreshold
			// acts as a floor. 100 MiB gives 5 MiB; 10 MiB gives 0.5 MiB, raised to 2 MiB; an
			// unknown total of 0 also gets 2 MiB.
			final int minThreshold = 1024 * 1024 * 2;
			return Math.max((int) (totalBytes * 0.05), minThreshold);
		}

		@Override
		public final boolean onProgress(long bytes) {
			// Once cancelled, no more progress broadcasts are sent and true is returned to the
			// fetcher on each call.
			if (!cancelled) {
                Intent progressIntent = new Intent();
				progressIntent.setAction(BROADCAST_PROGRESS);
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					progressIntent.putExtras(originalIntent.getExtras());
				}
				progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
				progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
				// Stays 0 until the fetcher calls setTotalBytes, so receivers may see an unknown
				// total.
				progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

				broadcastManager.sendBroadcast(progressIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			this.totalBytes = bytes;
		}

	}
}
