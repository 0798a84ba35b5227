/*
 * Runs RSS 2.0 feeds through RssPlaylistParser and checks four things: which entries become
 * AudioItems, the fields they carry, the channel info it reads, and the keys it records. The
 * parser remembers those keys across calls, so a second parse of the same feed gives nothing new
 * until reset. Broken XML gives a result that is not ready.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RssPlaylistParserTest {

    /**
     * The feed has three items. The middle one has no enclosure and is left out. "One" has a guid
     * and "Two" does not, which shows how the keys are formed.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
            + " xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel>"
            + "<title>Show</title><link>http://localhost/show</link><atom:link href=\"http://localhost/feed\"/>"
            + "<description>About the show</description><itunes:author>Host</itunes:author>"
            + "<image><url>http://localhost/cover.png</url><title>Cover</title><link>http://localhost/</link></image>"
            + "<item><title>One</title><description>First</description><author>Guest</author><guid>g1</guid>"
            + "<enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes</title><guid>g2</guid></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * Encodes the XML as UTF-8 bytes and parses it with the prefix "feed" and the separator "#",
     * which the recorded keys show, and with items typed REMOTE.
     */
    private static PlaylistParser.ParseResult parse(PlaylistParser parser, String xml) {
        return parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "feed", "UTF-8", "#",
                AudioItem.ItemType.REMOTE, "item");
    }

    @Test
    public void readsTheEntriesWithAnEnclosureAndTheChannel() {
        PlaylistParser parser = new RssPlaylistParser();
        PlaylistParser.ParseResult result = parse(parser, FEED);

        assertTrue(result.ready);
        assertEquals(2, result.items.size());
        AudioItem one = result.items.get(0);
        assertEquals("http://localhost/1.mp3", one.uri);
        assertEquals("One", one.title);
        assertEquals("First", one.description);
        assertEquals("Guest", one.artist);
        assertEquals(AudioItem.ItemType.REMOTE, one.type);
        assertEquals("Two", result.items.get(1).title);
        assertEquals("[feed#g1, feed#http://localhost/2.mp3]", parser.getKeys().toString());

        assertEquals("Show", result.info.title);
        assertEquals("http://localhost/show", result.info.link);
        assertEquals("About the show", result.info.description);
        assertEquals("Host", result.info.author);
        // The image URL comes from image/url, not from atom:link or the image's own link.
        assertEquals("http://localhost/cover.png", result.info.imageUrl);
    }

    @Test
    public void leavesOutEntriesSeenBeforeUntilResetAndRefusesBrokenXml() {
        PlaylistParser parser = new RssPlaylistParser();
        // The first parse records both keys, so parsing the same feed again yields 0 items. After
        // reset the parser is empty and both entries come back.
        parse(parser, FEED);
        assertEquals(0, parse(parser, FEED).items.size());
        parser.reset();
        assertTrue(parser.isEmpty());
        assertEquals(2, parse(parser, FEED).items.size());

        // The closing tag does not match any open tag, so the parse fails and ready is false.
        assertFalse(parse(parser, "<rss><channel></item></rss>").ready);
    }
}
