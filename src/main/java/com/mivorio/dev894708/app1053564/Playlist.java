package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index (-1 = none), the modes that decide what
 * plays next, and the descriptive fields of the feed it came from. Its id is the class name of
 * the screen that owns it.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    enum UpdateMode { AUTOMATIC }

    String id;
    String title;
    /**
     * The asset folder that the playlist's asset items are relative to.
     */
    String audioFolder;
    String description;
    String imageUrl;
    String author;
    String link;
    String album;
    String genre;
    UpdateMode updateMode;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * Called before a screen compares its playlist with the service's. Playlists compare by id
     * and by instance, which need no preparation.
     */
    static void prepareComparison() {
    }

    int size() {
        return items.size();
    }

    /**
     * The same playlist: the same owner, whatever its items or their order.
     */
    boolean isSamePlaylist(Playlist other) {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * The very same list object, so that index and order changes are shared.
     */
    boolean isIdentical(Object other) {
        return other == this;
    }

    boolean isSameInstance(Playlist other) {
        return isIdentical(other);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The item at the index, or null for an invalid index.
     */
    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /**
     * The index of this very item object, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the items in a random order; the current item stays current.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    /**
     * Steps back one track; before the first, to the last when repeating all tracks.
     */
    void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Moves to the track that plays next. A track that ended plays again when repeating one
     * track; after the last track the list starts over only when repeating all tracks, in a new
     * order when shuffling.
     *
     * @return false when there is no next track; the index is then unchanged
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(items);
        }
        currentIndex = 0;
        return true;
    }

    /**
     * Makes a playlist: a screen's fixed list from its resource arrays, or a manager's list from
     * the same arrays.
     */
    static class PlaylistBuilder {
        /**
         * The owner's class name, which becomes the playlist's id.
         */
        String id;
        String title;
        /**
         * The asset folder of the screen's files, which becomes the playlist's audioFolder.
         */
        String assetPath;
        UpdateMode updateMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description;
        String imageUrl;
        String author;
        String link;
        String album;
        String genre;

        private final List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks that the string arrays with these ids name.
         */
        PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Adds one item per file; each type is the lower-case name of an item type.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.ItemType.fromName(types[i])));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.audioFolder = assetPath;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
