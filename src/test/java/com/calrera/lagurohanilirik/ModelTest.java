/*
 * Checks AudioItem and Playlist as plain model objects. It covers a parcel round trip, value
 * comparison, and the playlist's current-index cursor. It also covers moving next or previous
 * under each repeat mode and advance trigger, reference identity versus same-playlist checks,
 * lookups by URI or value, and which resource arrays count as expandable.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * The title derives from the URI, so two items built from one URI are equal in every field.
     */
    private static AudioItem item(String uri) {
        return new AudioItem(uri, "Title " + uri, "", TrackType.REMOTE);
    }

    private static Playlist playlist(String id) {
        return new Playlist(id, "Podcast", Arrays.asList(item("a"), item("b"), item("c")));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem original = new AudioItem("http://127.0.0.1/a.mp3", "A", "About A", TrackType.STREAM,
                "Artist", "Album", "2012", "2012-05-01", 90);
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding to 0 is needed before CREATOR reads
        // the fields back in the order they were written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(copy.isSameAs(original));
        assertEquals("About A", copy.getDescription());
        assertEquals("2012-05-01", copy.getDate());
        assertEquals(90, copy.getDuration());
        // A STREAM track is still reported as live and not downloadable after the round trip.
        assertTrue(copy.isLiveStream());
        assertFalse(copy.isDownloadable());
    }

    @Test
    public void sameItemComparesValuesAndRejectsNull() {
        assertTrue(AudioItem.isSameItem(item("a"), item("a")));
        // The same URI with a different title is not the same item, so the comparison covers more
        // than the URI.
        assertFalse(AudioItem.isSameItem(item("a"), new AudioItem("a", "Other", "", TrackType.REMOTE)));
        assertFalse(AudioItem.isSameItem(item("a"), null));
        assertFalse(item("a").isSameAs(null));
    }

    @Test
    public void cursorStartsNowhereAndInvalidIndicesGiveNull() {
        Playlist list = playlist("p");
        // A new playlist has no current item, shown by index -1, and index 3 is past the end of
        // three items.
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        assertNull(list.getItem(3));
        assertFalse(list.isValidIndex(-1));
        list.setCurrentIndex(1);
        assertTrue(list.isCurrentIndex(1));
        assertEquals("b", list.getCurrentItem().getUri());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsWithoutRepeat() {
        Playlist list = playlist("p");
        list.setCurrentIndex(2);
        // Without a repeat mode, moving past either end returns -1 and leaves the current index
        // where it was.
        assertEquals(-1, list.moveToNext(AdvanceTrigger.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertEquals(-1, list.moveToPrevious());
        assertEquals(0, list.getCurrentIndex());
        assertEquals(1, list.moveToNext(AdvanceTrigger.AUTOMATIC));
    }

    @Test
    public void allTracksRepeatWrapsBothWays() {
        Playlist list = playlist("p");
        list.setRepeatMode(RepeatMode.ALL_TRACKS);
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps: next from the last index 2 gives 0, then previous from 0 gives 2.
        assertEquals(0, list.moveToNext(AdvanceTrigger.MANUAL));
        assertEquals(2, list.moveToPrevious());
    }

    @Test
    public void oneTrackRepeatReplaysOnlyATrackThatEnded() {
        Playlist list = playlist("p");
        list.setRepeatMode(RepeatMode.ONE_TRACK);
        list.setCurrentIndex(1);
        // ONE_TRACK replays only on an AUTOMATIC advance, when the track ended; a MANUAL next
        // still moves from 1 to 2.
        assertEquals(1, list.moveToNext(AdvanceTrigger.AUTOMATIC));
        assertEquals(2, list.moveToNext(AdvanceTrigger.MANUAL));
    }

    @Test
    public void identityAndSamePlaylistAreDifferentTests() {
        Playlist list = playlist("p");
        Playlist rebuilt = playlist("p");
        assertTrue(list.isIdentical(list));
        // isIdentical is reference identity, while isSamePlaylist accepts a rebuilt list with the
        // same id and items, rejects one that differs only in id, and rejects null.
        assertFalse(list.isIdentical(rebuilt));
        assertTrue(list.isSamePlaylist(rebuilt));
        assertFalse(list.isSamePlaylist(playlist("q")));
        assertFalse(list.isSamePlaylist(null));
    }

    @Test
    public void itemsAreFoundByUriOrValue() {
        Playlist list = playlist("p");
        assertEquals(2, list.indexOfUrl("c"));
        assertEquals(-1, list.indexOfUrl("z"));
        // indexOf matches a separately built item by value, not by reference.
        assertEquals(1, list.indexOf(item("b")));
        assertEquals(-1, list.indexOf(null));
    }

    @Test
    public void onlyArraysWithAWebPlaylistAreExpandable() {
        // isExpandable reads the track type and file arrays; the Podcast12945 pair qualifies and
        // the Podcast12948 pair does not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Podcast12945_track_types, R.array.Podcast12945_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Podcast12948_track_types, R.array.Podcast12948_track_files));
    }
}
