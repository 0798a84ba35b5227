/*
 * Hands an Audio612286 screen the result of resolving a stream. On success the item and stream go
 * to showTrackInfo. On failure lastFailedStreamUri may be set.
 */
package com.mivorio.dev894708.app1053564;

final class Audio612286StreamInfoListener implements RemoteInfoTask.DownloadListener {
    final Audio612286 outer;
    final AudioItem item;

    Audio612286StreamInfoListener(Audio612286 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        // The item captured at construction is passed along, so the dialog shows the item whose
        // stream was resolved.
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 store the uri in lastFailedStreamUri; every other code is
        // ignored.
        if (code == -3 || code == -1) {
            this.outer.lastFailedStreamUri = uri;
        }
    }
}
