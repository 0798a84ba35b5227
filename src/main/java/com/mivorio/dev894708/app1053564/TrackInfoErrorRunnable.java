/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev894708.app1053564;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio612288 audio;
	
	TrackInfoErrorRunnable(final Audio612288 theAudio) {
		this.audio = theAudio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
