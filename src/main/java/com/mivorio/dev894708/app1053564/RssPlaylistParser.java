package com.mivorio.dev894708.app1053564;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an RSS 2.0 feed. Each entry (the element that the playlist token names, "item") with an
 * enclosure becomes an item of the given type; the channel's title, description, link, image and
 * author (plain or of another namespace, such as iTunes's) become the info; other elements of
 * other namespaces are left out. Each entry has a key, the id prefix and the path separator before its
 * guid (else its enclosure's URL): an entry whose key was seen since the last reset is left out.
 */
class RssPlaylistParser implements PlaylistParser {

    private final List<String> keys = new ArrayList<>();

    @Override
    public List<String> getKeys() {
        return keys;
    }

    @Override
    public boolean isEmpty() {
        return keys.isEmpty();
    }

    @Override
    public void reset() {
        keys.clear();
    }

    /**
     * The result is ready unless the source is not well-formed XML; its items and info are never
     * null.
     */
    @Override
    public ParseResult parse(ByteArrayInputStream source, String idPrefix, String encoding,
                             String pathSeparator, AudioItem.ItemType itemType, String playlistToken) {
        ParseResult result = new ParseResult();
        result.items = new ArrayList<>();
        result.info = new PlaylistInfo();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(source, encoding);
            AudioItem item = null;
            String guid = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG && name.equals(playlistToken)) {
                    String key = idPrefix + pathSeparator + (guid != null ? guid : item.uri);
                    if (item.uri != null && !keys.contains(key)) {
                        keys.add(key);
                        result.items.add(item);
                    }
                    item = null;
                } else if (event == XmlPullParser.END_TAG && name.equals("image")) {
                    inImage = false;
                } else if (event != XmlPullParser.START_TAG
                        || (!parser.getNamespace().isEmpty() && !name.equals("author"))) {
                    continue;
                } else if (name.equals(playlistToken)) {
                    item = new AudioItem(null, null, null, itemType);
                    guid = null;
                } else if (name.equals("image")) {
                    inImage = true;
                } else if (item != null) {
                    if (name.equals("enclosure")) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (name.equals("title")) {
                        item.title = parser.nextText().trim();
                    } else if (name.equals("description")) {
                        item.description = parser.nextText().trim();
                    } else if (name.equals("author")) {
                        item.artist = parser.nextText().trim();
                    } else if (name.equals("guid")) {
                        guid = parser.nextText().trim();
                    }
                } else if (inImage) {
                    if (name.equals("url")) {
                        result.info.imageUrl = parser.nextText().trim();
                    }
                } else if (name.equals("title")) {
                    result.info.title = parser.nextText().trim();
                } else if (name.equals("description")) {
                    result.info.description = parser.nextText().trim();
                } else if (name.equals("link")) {
                    result.info.link = parser.nextText().trim();
                } else if (name.equals("author")) {
                    result.info.author = parser.nextText().trim();
                }
            }
            result.ready = true;
        } catch (XmlPullParserException | IOException e) {
            result.ready = false;
        }
        return result;
    }
}
