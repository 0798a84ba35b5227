package com.mivorio.dev894708.app1053564;

import android.widget.Toast;

/** Dismisses the wait dialog and reports that track info could not be retrieved. */
final class TrackInfoFailedRunnable implements Runnable {
	private final Audio612287 owner;
	
	TrackInfoFailedRunnable(Audio612287 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio612287.DIALOG_RETRIEVING_TRACK_INFO);
		// The owner activity serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
