package com.mivorio.dev894708.app1053564;

/**
 * What a feed says of itself, for the playlist made from it.
 */
public class PlaylistInfo {
    String title;
    String description;
    String link;
    String imageUrl;
    String author;
}
