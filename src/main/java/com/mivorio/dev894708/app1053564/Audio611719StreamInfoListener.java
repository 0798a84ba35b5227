package com.mivorio.dev894708.app1053564;

/**
 * Receives the outcome of resolving an {@link AudioItem} for {@link Audio611719}.
 */
final class Audio611719StreamInfoListener implements RemoteInfoTask.DownloadListener {
	final Audio611719 activity;
	final AudioItem item;

	Audio611719StreamInfoListener(Audio611719 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo track) {
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String uri, int code) {
		// only error codes -3 and -1 record the uri; a timeout (-2) may be tried again
		if (code != -3 && code != -1) {
			return;
		}
		activity.lastFailedStreamUri = uri;
	}
}
