package com.mivorio.dev894708.app1053564;

/**
 * The figures a live stream's server reports on its status page. {@link #empty()} stands for "no
 * figures" and is compared by identity.
 */
final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    /** Not 0 when the stream is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    StreamInfo() {
    }

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing; empty when unknown, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
