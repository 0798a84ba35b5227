/*
 * Ends a failed track info lookup on an Audio612286 screen by closing the progress dialog and
 * showing a long toast with the failure message.
 */
package com.mivorio.dev894708.app1053564;

import android.widget.Toast;

final class Audio612286TrackInfoFailedRunnable implements Runnable {
    final Audio612286 outer;

    Audio612286TrackInfoFailedRunnable(Audio612286 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio612286.GETTING_TRACK_INFO_DIALOG);
        // The progress dialog is removed before the toast appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
