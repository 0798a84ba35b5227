package com.mivorio.dev894708.app1053564;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be fetched.
 */
final class Audio611719TrackInfoFailedRunnable implements Runnable {
	final Audio611719 activity;

	Audio611719TrackInfoFailedRunnable(Audio611719 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
