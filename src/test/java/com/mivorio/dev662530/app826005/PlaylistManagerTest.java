/*
 * Drives Podcast33079_PlaylistManager through its EXPAND and LOAD intents against feeds served by
 * a local TestServer, and checks DateParser on feed dates. send() registers for the manager's
 * broadcasts and starts it. It then alternates idling the main looper with short real sleeps until
 * the wanted answer or ERROR arrives, and returns the first answer received. An expand turns each
 * feed item that has an enclosure into a REMOTE episode and saves the list to EPISODES_FILENAME; a
 * load gives that saved list back only while it is within the given age.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager.broadcast.";
    /**
     * EXTRA lacks the Podcast33079 segment that ACTION and BROADCAST carry; the extra keys have to
     * match the manager's keys exactly.
     */
    private static final String EXTRA = "com.mivorio.dev662530.app826005.PlaylistManager.extra.";
    private static final String FEED = "http://example.com/podcast/feed.xml";

    // Two episodes, and an item without an enclosure, which is no episode and is skipped.
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Show</title>"
            + "<item><title>One</title><description>First</description>"
            + "<pubDate>Wed, 01 Jan 2020 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://example.com/podcast/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>News only</title><description>No audio</description></item>"
            + "<item><title>Two</title><description><![CDATA[Second <b>part</b>]]></description>"
            + "<pubDate>Thu, 02 Jan 2020 10:00:00 +0100</pubDate><itunes:duration>90</itunes:duration>"
            + "<enclosure url=\"http://example.com/podcast/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();

    /** Starts the manager with the intent and returns its first answer once waitFor or ERROR has come. */
    private Intent send(Intent intent, String waitFor) throws InterruptedException {
        // Answers from an earlier call are cleared, so both the scan and the returned
        // answers.get(0) see only this request's broadcasts.
        answers.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent answer) {
                answers.add(answer);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Robolectric.buildService(Podcast33079_PlaylistManager.class, intent).create().startCommand(0, 1);
        // The wait is measured in real time, up to 20 s, because the answer can depend on a
        // request to the TestServer; idle() delivers whatever has been posted in the meantime.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent answer : answers) {
                    if (answer.getAction().equals(BROADCAST + waitFor) || answer.getAction().equals(BROADCAST + "ERROR")) {
                        // Returns the first answer, not necessarily the matching one: in
                        // expandAndSave that is PLAYLIST_EXPANDED, with PLAYLIST_SAVED last.
                        return answers.get(0);
                    }
                }
                Thread.sleep(10);
            }
        } finally {
            // Unregistering in finally means no receiver from this call keeps adding to answers,
            // whether the call returns or fails.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Reached only after 20 s with neither the wanted answer nor ERROR.
        fail("No " + waitFor + " from the playlist manager");
        return null;
    }

    /** Podcast33079.expandPlaylist's request. */
    private Intent expandIntent() {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.source = "Podcast33079/podcast_playlist_826005_662530_33079";
        builder.detailClassName = "com.mivorio.dev662530.app826005.Podcast33079_Episode";
        // The static list set here carries the source that the expanded list takes as its id.
        Podcast33079_PlaylistManager.setPlaylist(builder.build());
        Intent intent = new Intent(ACTION + "EXPAND", null, app, Podcast33079_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast33079_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast33079_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast33079_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast33079_track_types);
        intent.putExtra(EXTRA + "FILENAME", Podcast33079.EPISODES_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Podcast33079.loadPlaylist's request. */
    private Intent loadIntent(long maxAgeMillis) {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Podcast33079_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", Podcast33079.EPISODES_FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private Playlist expandAndSave() throws Exception {
        // try-with-resources shuts the server down once the answers are in.
        try (TestServer server = new TestServer().serve("/podcast/feed.xml", "application/rss+xml", RSS)) {
            Intent answer = send(expandIntent(), "PLAYLIST_SAVED");
            assertEquals(BROADCAST + "PLAYLIST_EXPANDED", answer.getAction());
            assertEquals(BROADCAST + "PLAYLIST_SAVED", answers.get(answers.size() - 1).getAction());
        }
        return Podcast33079_PlaylistManager.getPlaylist();
    }

    @Test
    public void expandFetchesTheFeedIntoRemoteEpisodesAndSavesThem() throws Exception {
        Playlist playlist = expandAndSave();

        assertEquals("Podcast33079/podcast_playlist_826005_662530_33079", playlist.id);
        assertEquals(2, playlist.size());
        AudioItem one = playlist.getItem(0);
        assertEquals(AudioItem.Type.REMOTE, one.type);
        assertEquals("http://example.com/podcast/one.mp3", one.uri);
        assertEquals("One", one.title);
        assertEquals("First", one.description);
        assertEquals("Wed, 01 Jan 2020 10:00:00 GMT", one.date);
        // 1:02:03 reads as 3723 seconds (3600 + 120 + 3); the plain 90 in the second item stays
        // 90.
        assertEquals(3723, one.duration);
        assertEquals("Test Show", one.album);
        AudioItem two = playlist.getItem(1);
        assertEquals("http://example.com/podcast/two.mp3", two.uri);
        // The CDATA section keeps the markup as literal text.
        assertEquals("Second <b>part</b>", two.description);
        assertEquals(90, two.duration);
        assertTrue(app.getFileStreamPath(Podcast33079.EPISODES_FILENAME).exists());
        // onRestart reloads a saved list; this status is what it reads.
        assertEquals(PlaylistStatus.SAVED, Podcast33079_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadGivesTheSavedListWithinItsAgeOnly() throws Exception {
        Playlist saved = expandAndSave();
        Podcast33079_PlaylistManager.setPlaylist(null);

        assertEquals(BROADCAST + "PLAYLIST_LOADED", send(loadIntent(86400000L), "PLAYLIST_LOADED").getAction());
        Playlist loaded = Podcast33079_PlaylistManager.getPlaylist();
        assertEquals(saved.id, loaded.id);
        // The matching timestamp shows that the loaded list is the saved one and was not fetched
        // again.
        assertEquals(saved.timestamp, loaded.timestamp);
        assertEquals(saved.items, loaded.items);

        // A max age of 0 makes the saved list too old, so the same file now gives
        // PLAYLIST_NOT_LOADED, and the status records it.
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", send(loadIntent(0), "PLAYLIST_NOT_LOADED").getAction());
        assertEquals(PlaylistStatus.NOT_LOADED, Podcast33079_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFeedThatFailsGivesErrorExpanding() throws Exception {
        try (TestServer server = new TestServer().fail("/podcast/feed.xml", 404)) {
            // A 404 for the feed gets ERROR with status ERROR_EXPANDING instead of
            // PLAYLIST_EXPANDED.
            Intent answer = send(expandIntent(), "PLAYLIST_EXPANDED");
            assertEquals(BROADCAST + "ERROR", answer.getAction());
            assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
        }
    }

    /** A page that is no feed, as a captive portal answers, leaves the saved list as it was. */
    @Test
    public void aDocumentWithoutAChannelGivesErrorExpandingAndKeepsTheSavedList() throws Exception {
        expandAndSave();
        // The saved file's length before the bad fetch; an unchanged length afterwards shows that
        // the saved list was kept.
        long saved = app.getFileStreamPath(Podcast33079.EPISODES_FILENAME).length();
        try (TestServer server = new TestServer().serve("/podcast/feed.xml", "application/xhtml+xml",
                "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Sign in</title></head><body/></html>")) {
            Intent answer = send(expandIntent(), "PLAYLIST_SAVED");
            assertEquals(BROADCAST + "ERROR", answer.getAction());
            assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(saved, app.getFileStreamPath(Podcast33079.EPISODES_FILENAME).length());
    }

    @Test
    public void dateParserReadsFeedDatesAndRefusesOthers() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2020, Calendar.JANUARY, 1, 10, 0, 0);
        Date expected = utc.getTime();
        for (String text : new String[] {
                "Wed, 01 Jan 2020 10:00:00 GMT", "Wed, 1 Jan 2020 11:00:00 +0100", "01 Jan 2020 05:00:00 EST",
                " Wed, 01 Jan 2020 10:00 GMT "}) {
            // All four strings are the same instant: 11:00 at +0100 and 05:00 EST both give 10:00
            // UTC, the weekday is optional, seconds may be left out, and surrounding spaces are
            // accepted.
            assertEquals(text, expected, DateParser.parse(text));
        }
        for (String text : new String[] {null, "", "yesterday", "Wed, 32 Jan 2020 10:00:00 GMT",
                "Wed, 01 Jan 2020 10:00:00 GMT trailing", "01/01/2020"}) {
            // Null, an empty string, day 32, trailing text and a numeric date all give null rather
            // than throwing.
            assertNull(text, DateParser.parse(text));
        }
    }
}
