/*
 * Declares a parser that turns a playlist byte stream into a ParseResult, plus getKeys, isEmpty
 * and reset.
 */
package com.mivorio.dev894708.app1053564;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * Parses a playlist to a list of audio-items
 */
public interface PlaylistParser {

    /**
     * Holds one parse outcome in public fields set directly, with no accessors.
     */
    final class ParseResult {
        public List<AudioItem> items;
        public PlaylistInfo info;
        public boolean ready;
    }

    List<String> getKeys();

    boolean isEmpty();

    void reset();

    ParseResult parse(ByteArrayInputStream source, String idPrefix, String encoding,
                      String pathSeparator, AudioItem.ItemType itemType, String playlistToken);
}
