package com.mivorio.dev894708.app1053564;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file of the app, a remote file, a live stream, or a feed that
 * a playlist expands into items.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of item; each is named in the screens' track-type arrays by its lower-case name.
     */
    public enum ItemType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a track-type array names; an unknown name is a remote file.
         */
        static ItemType fromName(String name) {
            for (ItemType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    String title;
    String description;
    String artist;
    String album;
    String year;
    String uri;
    ItemType type = ItemType.REMOTE;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /**
     * A remote file or a stream: its uri can be shared.
     */
    boolean isShareable() {
        return type == ItemType.REMOTE || type == ItemType.STREAM;
    }

    boolean isDownloadable() {
        return type == ItemType.REMOTE;
    }

    /**
     * The same track: the same uri and type.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.type = ItemType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
