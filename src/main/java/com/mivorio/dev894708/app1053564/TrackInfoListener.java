package com.mivorio.dev894708.app1053564;

/** Passes remote track info results for a track on to the owning activity. */
final class TrackInfoListener implements RemoteInfoTask.DownloadListener {
	private final Audio612287 owner;
	private final AudioItem track;

	TrackInfoListener(Audio612287 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	/** Hands the retrieved stream info to the owner. */
	@Override
	public final void onResolved(StreamInfo info) {
		owner.showTrackInfo(track,info);
	}

	/** Keeps the uri of a failed request for results -3 and -1. */
	@Override
	public final void onError(String uri, int result) {
		// Only results -3 and -1 keep the uri. Other codes leave lastFailedStreamUri unchanged.
		switch (result) {
			case -3:
			case -1: {
				owner.lastFailedStreamUri = uri;
				break;
			}
		}
	}
};
