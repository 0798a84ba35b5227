/*
 * Fills the track info fields of an Audio612286 screen from one item alone, blanking artist,
 * album, year and the shoutcast field, then shows the track info dialog.
 */
package com.mivorio.dev894708.app1053564;

final class Audio612286TitleOnlyRunnable implements Runnable {
    final Audio612286 outer;
    final AudioItem item;

    Audio612286TitleOnlyRunnable(Audio612286 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with just the item's title and description.
        this.outer.removeDialog(Audio612286.GETTING_TRACK_INFO_DIALOG);
        // The task and pending item are cleared first, so the lookup counts as finished before the
        // dialog opens.
        this.outer.trackInfoTask = null;
        this.outer.gettingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // The dialog is shown only after every field above is assigned.
        this.outer.showDialog(Audio612286.TRACK_INFO_DIALOG);
    }
}
