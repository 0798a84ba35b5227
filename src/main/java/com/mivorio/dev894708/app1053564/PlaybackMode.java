package com.mivorio.dev894708.app1053564;

/**
 * This enum determines how playback is handled
 */
enum PlaybackMode {
    /**
     * There are only two modes, so code switching on this enum must handle both.
     */
    STREAM,
    DOWNLOAD_AND_PLAY
}
