/*
 * Passes a resolved stream and its item to showTrackInfo of an Audio611720 screen. Only error
 * codes -3 and -1 record the failed uri.
 */
package com.mivorio.dev894708.app1053564;

final class Audio611720StreamInfoListener implements RemoteInfoTask.DownloadListener {
    final Audio611720 outer;
    final AudioItem item;

    Audio611720StreamInfoListener(Audio611720 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        if (code == -3 || code == -1) {
            this.outer.lastFailedStreamUri = uri;
        }
    }
}
