/*
 * Fills the track-info fields of audio from item and the fetched metadata, clears the pending task
 * and item, closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev894708.app1053564;

final class MetadataDialogCallback implements MetadataCallback {
	final Audio612288 audio;
	final AudioItem item;

	MetadataDialogCallback(final Audio612288 theAudio, final AudioItem theItem) {
		this.audio = theAudio;
		this.item = theItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.pendingTask = null; audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year left empty.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
