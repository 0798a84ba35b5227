package com.mivorio.dev894708.app1053564;

final class Audio611720MetadataCallback implements MetadataCallback {
    final Audio611720 outer;
    final AudioItem item;

    Audio611720MetadataCallback(Audio611720 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The progress dialog is removed and the track info task cleared before any field is set.
        this.outer.removeDialog(Audio612286.GETTING_TRACK_INFO_DIALOG);
        this.outer.trackInfoTask = null;
        this.outer.gettingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata still opens the dialog, with artist, album and year blanked so an earlier
        // track's values don't remain.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio612286.TRACK_INFO_DIALOG);
    }
}
