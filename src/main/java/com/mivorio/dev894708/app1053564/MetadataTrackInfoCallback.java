package com.mivorio.dev894708.app1053564;

/** Shows the track info dialog once the metadata lookup has finished,
  * leaving the metadata fields blank if none was found. */
final class MetadataTrackInfoCallback implements MetadataCallback {
	private final Audio612287 owner;
	private final AudioItem item;
	
	MetadataTrackInfoCallback(Audio612287 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata info) {
		// The wait dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio612287.DIALOG_RETRIEVING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		if (info != null) {
			// Both branches set every field, so nothing from an earlier track remains. Only
			// artist, album and year differ.
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(Audio612287.DIALOG_TRACK_INFO);
		} else {
			// No metadata available for this track
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(Audio612287.DIALOG_TRACK_INFO);
		}
	}
}
