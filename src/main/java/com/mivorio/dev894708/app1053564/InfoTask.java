package com.mivorio.dev894708.app1053564;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup. The screens hold the running one and cancel it when the wait dialog is
 * cancelled; a cancelled task calls its listener no more.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Artist, album and year from a retriever whose data source is set; null when none of the
     * three is there.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata tags = new TrackMetadata();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (tags.artist == null && tags.album == null && tags.year == null) {
            return null;
        }
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
