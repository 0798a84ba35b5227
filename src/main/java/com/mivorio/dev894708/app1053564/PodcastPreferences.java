package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's audio settings, kept in its default preferences.
 */
final class PodcastPreferences {

    static final String PLAYBACK_MODE = "PlaybackMode";

    private PodcastPreferences() {
    }

    /**
     * How remote tracks are played; STREAM unless set.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
