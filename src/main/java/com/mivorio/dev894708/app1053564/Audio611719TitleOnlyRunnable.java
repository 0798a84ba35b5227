/*
 * Fills Audio611719's track info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty. It clears infoTask and trackInfoItem, then removes dialog 3 and shows dialog 2,
 * matching the metadata callback's null-metadata path.
 */
package com.mivorio.dev894708.app1053564;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio611719TitleOnlyRunnable implements Runnable {
	final Audio611719 activity;
	final AudioItem item;

	Audio611719TitleOnlyRunnable(Audio611719 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
