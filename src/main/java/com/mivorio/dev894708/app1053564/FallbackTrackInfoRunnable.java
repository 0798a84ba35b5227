/*
 * Dismisses the retrieving dialog, fills the owner's track info fields from the item's own title
 * and description with blank artist, album, year and shoutcast values, and then shows the track
 * info dialog.
 */
package com.mivorio.dev894708.app1053564;

/** Shows the track info dialog with only the item's own title and description. */
final class FallbackTrackInfoRunnable implements Runnable {
	private final Audio612287 owner;
	private final AudioItem item;
	
	FallbackTrackInfoRunnable(Audio612287 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio612287.DIALOG_RETRIEVING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the saved scroll offset to 0 for each dialog shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio612287.DIALOG_TRACK_INFO);
	}
}
