/*
 * Opens the track-info dialog with only the item's title and description, clearing the other
 * fields and the pending task and item, as MetadataDialogCallback does for null metadata.
 */
package com.mivorio.dev894708.app1053564;

final class TitleOnlyTrackInfoRunnable implements Runnable {
	final Audio612288 audio;
	final AudioItem item;
	
	TitleOnlyTrackInfoRunnable(final Audio612288 theAudio, final AudioItem theItem) {
		this.audio = theAudio;
		this.item = theItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null; audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
