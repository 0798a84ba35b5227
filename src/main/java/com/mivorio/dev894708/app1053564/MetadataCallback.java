package com.mivorio.dev894708.app1053564;

/**
 * Receives, on the UI thread, the tags that {@link AssetInfoTask} or {@link UrlInfoTask} read.
 */
interface MetadataCallback {
    /** The tags, or null when the track has none or can't be read. */
    void onMetadata(TrackMetadata metadata);
}
