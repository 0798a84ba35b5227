package com.mivorio.dev894708.app1053564;

/**
 * The tags read from a track file.
 */
final class TrackMetadata {
    String artist;
    String album;
    String year;
}
