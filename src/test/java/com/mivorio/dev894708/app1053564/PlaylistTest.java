/*
 * Checks how a Playlist moves between items under each repeat mode, how shuffling behaves, how
 * lookups by position, item and URI work, and how two playlists are compared. JUnit makes a new
 * instance for each test method, so each test starts from its own fresh three-item list.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Playlist list = AudioServiceTest.playlist("screen", "a", "b", "c");

    @Test
    public void stepsForwardAndBackAsTheRepeatModeSays() {
        // Before any repeat mode is set, the ends are hard stops. A manual advance from index 2
        // returns false and stays at 2, and previous from index 0 stays at 0.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        // With ONE_TRACK, an ended track plays again, so the index stays at 0. A manual advance
        // still moves on to index 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        // With ALL_TRACKS, both ends wrap: previous from 0 goes to 2, and an ended track at 2 goes
        // to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflingKeepsTheItemsAndTheCurrentOne() {
        Playlist big = AudioServiceTest.playlist("screen", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        // Whatever order the shuffle picks, the same AudioItem object must still be current, and
        // all ten distinct URIs must remain.
        big.setCurrentIndex(4);
        AudioItem current = big.getCurrentItem();
        big.shuffle();
        assertSame(current, big.getCurrentItem());
        assertEquals(10, uris(big).size());

        // With shuffle on and ALL_TRACKS set, ending the last track wraps to index 0, and the list
        // still holds ten distinct URIs.
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        big.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        big.setCurrentIndex(9);
        assertTrue(big.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, big.getCurrentIndex());
        assertEquals(10, uris(big).size());
    }

    /**
     * Collects the URI at each index into a set, so the set's size drops below size() if any URI
     * is lost or repeated.
     */
    private static Set<String> uris(Playlist list) {
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            uris.add(list.getUri(i));
        }
        return uris;
    }

    @Test
    public void findsItemsAndTellsPlaylistsApart() {
        // Index 3 is past the end, so get returns null. No current index was set, so
        // getCurrentItem is null too.
        assertNull(list.get(3));
        assertNull(list.getCurrentItem());
        assertEquals(1, list.indexOf(list.get(1)));
        // An item with the same name taken from another playlist is not found here, so the result
        // is -1.
        assertEquals(-1, list.indexOf(AudioServiceTest.playlist("screen", "b").get(0)));
        assertEquals(2, list.indexOfUri("http://localhost/c.wav"));

        // Playlists with the same owner "screen" count as the same playlist but are not identical.
        // A null playlist or one with a different owner is not the same.
        Playlist sameOwner = AudioServiceTest.playlist("screen", "x");
        assertTrue(list.isSamePlaylist(sameOwner));
        assertFalse(list.isIdentical(sameOwner));
        assertTrue(list.isSameInstance(list));
        assertFalse(list.isSamePlaylist(null));
        assertFalse(list.isSamePlaylist(AudioServiceTest.playlist("other", "a")));
    }
}
