/*
 * Fills the track info fields of an Audio611720 screen from one item alone, blanking artist,
 * album, year and the shoutcast field, then shows the track info dialog.
 */
package com.mivorio.dev894708.app1053564;

final class Audio611720TitleOnlyRunnable implements Runnable {
    final Audio611720 outer;
    final AudioItem item;

    Audio611720TitleOnlyRunnable(Audio611720 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens the track info dialog with only the item's title and description.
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
        // The scroll position goes back to 0, so the dialog starts at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio612286.TRACK_INFO_DIALOG);
    }
}
