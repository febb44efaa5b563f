/*
 * Checks rules of the playback model with no service or screen involved. It covers how
 * Playlist.next and previous behave at the ends of the list under each repeat mode. It checks that
 * an AudioItem survives a Parcel round trip with every field intact. It also checks what counts as
 * the same item, which depends on the URI, and as the same list, which depends on the source.
 * Items are built with AudioItem.Builder and lists with Playlist.Builder given null.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * Only the uri and title are set; every other builder field keeps its default.
     */
    private static AudioItem item(String uri, String title) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.items = new ArrayList<>(Arrays.asList(item("a", null), item("b", null), item("c", null)));
        Playlist list = builder.build();

        // OFF: stops at both ends.
        list.setCurrentIndex(2);
        // From index 2 of 3, neither advance moves, and next returns false for both; previous at
        // index 0 stays at 0.
        assertFalse(list.next(Playlist.Advance.AUTOMATIC));
        assertFalse(list.next(Playlist.Advance.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK: an ended track plays again; the user still moves on, but not past the end.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(2);
        // AUTOMATIC returns true but keeps index 2, so the ended track repeats; MANUAL from the
        // last index still returns false.
        assertTrue(list.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.Advance.MANUAL));
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        // ALL_TRACKS: wraps both ways.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // Next from index 2 wraps to 0, and previous from index 0 wraps back to 2.
        assertTrue(list.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void audioItemCrossesAParcelWhole() {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "beep.mp3";
        builder.title = "Beep";
        builder.description = "A beep";
        builder.album = "Sounds";
        builder.albumTrack = "2";
        builder.artist = "Someone";
        builder.date = "Tue, 01 Dec 2026 10:00:00 GMT";
        builder.duration = 61;
        builder.type = AudioItem.Type.ASSET;
        AudioItem item = builder.build();
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 so that createFromParcel reads from the first byte
        // written.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The fields are compared as lists so that each one is checked, including duration and
        // type; equals alone compares only the URI, as the next test shows.
        assertEquals(Arrays.asList(item.uri, item.title, item.description, item.album, item.albumTrack, item.artist, item.date, item.duration, item.type),
                Arrays.asList(copy.uri, copy.title, copy.description, copy.album, copy.albumTrack, copy.artist, copy.date, copy.duration, copy.type));
    }

    @Test
    public void itemsAreTheSameByTheirUriAndPlaylistsByTheirSource() {
        AudioItem a = item("http://example.com/a.mp3", "A");
        AudioItem retitled = item("http://example.com/a.mp3", "A, new title");
        AudioItem b = item("http://example.com/b.mp3", "A");
        assertTrue(a.isSameAs(retitled));
        assertEquals(a, retitled);
        assertEquals(a.hashCode(), retitled.hashCode());
        assertFalse(a.isSameAs(b));
        assertNotEquals(a, b);
        // isSame accepts nulls: two nulls match, and one null against an item never matches.
        assertTrue(AudioItem.isSame(null, null));
        assertFalse(AudioItem.isSame(a, null));
        assertFalse(AudioItem.isSame(null, a));

        Playlist.Builder builder = new Playlist.Builder(null);
        builder.source = "Podcast33079/podcast_playlist_826005_662530_33079";
        Playlist first = builder.build();
        builder.items = new ArrayList<>(Arrays.asList(a));
        // first has no items and the second list has one, yet they match; only a change of source
        // makes them differ.
        assertTrue(first.isSameAs(builder.build()));
        builder.source = "Other/list";
        assertFalse(first.isSameAs(builder.build()));
        assertFalse(first.isSameAs(null));
    }
}
