package com.mivorio.dev894708.app1053564;

import android.widget.Toast;

final class Audio612286TrackInfoFailedRunnable implements Runnable {
    final Audio612286 outer;

    Audio612286TrackInfoFailedRunnable(Audio612286 audio612286) {
        this.outer = audio612286;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
