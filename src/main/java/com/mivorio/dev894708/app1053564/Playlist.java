package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

    /**
     * Whether the arrays name a feed, which a manager must expand into its items.
     */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.ItemType.fromName(types[i]) == AudioItem.ItemType.FEED) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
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
     * the same arrays, where each feed is fetched and stands for its items. A manager may cancel
     * it from another thread.
     */
    static class PlaylistBuilder {
        private static final String FEED_ACCEPT = "application/rss+xml, application/xml;q=0.9, text/xml;q=0.8";
        // A web page in place of the feed.
        private static final List<String> NOT_A_FEED = Collections.singletonList("text/html");

        private enum Progress { PENDING, RUNNING, DONE }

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
        private final PlaylistParser parser = new RssPlaylistParser();
        private volatile Progress progress = Progress.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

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
         * Adds one item per file, each type being the lower-case name of an item type; a feed
         * adds the items of its entries instead.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            progress = Progress.RUNNING;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.ItemType type = AudioItem.ItemType.fromName(types[i]);
                if (type == AudioItem.ItemType.FEED) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            progress = Progress.DONE;
            return this;
        }

        /**
         * Fetches and parses the feed; what its channel says fills the fields not yet set. A
         * feed that can't be had fails the whole list.
         */
        private void addFeed(String url) {
            File file = null;
            try {
                file = File.createTempFile("feed", ".xml");
                HttpFileFetcher.download(url, file, FEED_ACCEPT, NOT_A_FEED, new HttpFileFetcher.FetchListener() {
                    @Override
                    public int getThreshold() {
                        return 8192;
                    }

                    @Override
                    public boolean onProgress(long bytes) {
                        return cancelled;
                    }

                    @Override
                    public void setTotalBytes(long bytes) {
                    }
                });
                if (cancelled) {
                    return;
                }
                byte[] feed;
                try (InputStream in = new FileInputStream(file)) {
                    feed = readAll(in);
                }
                PlaylistParser.ParseResult result = parser.parse(new ByteArrayInputStream(feed), url, "UTF-8", "#",
                        AudioItem.ItemType.REMOTE, "item");
                failed = !result.ready;
                items.addAll(result.items);
                description = description != null ? description : result.info.description;
                imageUrl = imageUrl != null ? imageUrl : result.info.imageUrl;
                link = link != null ? link : result.info.link;
                author = author != null ? author : result.info.author;
            } catch (IOException e) {
                failed = true;
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return progress == Progress.PENDING;
        }

        boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        /**
         * The playlist, or null when a feed failed or the builder was cancelled.
         */
        Playlist build() {
            if (failed || cancelled) {
                return null;
            }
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

    /**
     * Writes a playlist to a JSON file of the app's private files, and reads one back. A manager
     * may cancel it from another thread through its state.
     */
    static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was written (ms).
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file, unless cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void read(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            boolean done = false;
            try (InputStream in = context.openFileInput(fileName)) {
                JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        /**
         * The playlist that was read.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        void write(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            boolean done = false;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8"));
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish(boolean done) {
            if (state == LoaderState.RUNNING) {
                state = done ? LoaderState.DONE : LoaderState.FAILED;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("uri", item.uri).put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("audioFolder", playlist.audioFolder).put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("link", playlist.link)
                    .put("album", playlist.album).put("genre", playlist.genre)
                    .put("updateMode", playlist.updateMode != null ? playlist.updateMode.name() : null)
                    .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.audioFolder = string(json, "audioFolder");
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.author = string(json, "author");
            playlist.link = string(json, "link");
            playlist.album = string(json, "album");
            playlist.genre = string(json, "genre");
            String updateMode = string(json, "updateMode");
            playlist.updateMode = updateMode != null ? UpdateMode.valueOf(updateMode) : null;
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(object, "uri"), string(object, "title"),
                        string(object, "description"), AudioItem.ItemType.valueOf(object.getString("type")));
                item.artist = string(object, "artist");
                item.album = string(object, "album");
                item.year = string(object, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        /**
         * The string under the name, or null where it is absent.
         */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
