package com.mivorio.dev894708.app1053564;

import android.widget.Toast;

final class Audio611720TrackInfoFailedRunnable implements Runnable {
    final Audio611720 outer;

    Audio611720TrackInfoFailedRunnable(Audio611720 audio611720) {
        this.outer = audio611720;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
