/*
 * Called with fetched track metadata, this copies the AudioItem's title and description and the
 * metadata's artist, album and year into Audio611719's fields. It first clears infoTask and
 * trackInfoItem to end the lookup, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev894708.app1053564;

/**
 * Fills in the track info fields of {@link Audio611719} and shows the track info dialog.
 */
final class Audio611719MetadataCallback implements MetadataCallback {
	final Audio611719 activity;
	final AudioItem item;

	Audio611719MetadataCallback(Audio611719 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackTitle = item.title;
		// When no metadata arrives, the three fields become empty strings rather than null.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
