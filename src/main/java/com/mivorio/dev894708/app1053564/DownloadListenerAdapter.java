package com.mivorio.dev894708.app1053564;

/**
 * Binds one item to audio so a resolved stream's info is shown for it. Errors reach audio only
 * through lastFailedStreamUri.
 */
final class DownloadListenerAdapter implements RemoteInfoTask.DownloadListener {
	final AudioItem item;
	final Audio612288 audio;

	DownloadListenerAdapter(final Audio612288 theAudio, final AudioItem theItem) {
		this.audio = theAudio;
		this.item = theItem;
	}

	@Override
	public final void onResolved(final StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String uri, final int errorCode) {
		// the uri is kept only for error codes -3 and -1
		if (errorCode == -3
				|| errorCode == -1) {
			audio.lastFailedStreamUri = uri;
		}
	}
}
