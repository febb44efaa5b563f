/*
 * Tests the Podcast33079 list screen and the Podcast33079_Episode screen: feed refresh, episode
 * details, sharing and repeat mode. It also covers live-stream properties and stream info parsing,
 * context menus by cache status, the transport controls, downloading, cancelling and deleting, and
 * going to the current track. The helpers used here, such as launch, open, pick, drive, rows,
 * menu, titles and text, come from ScreenTestBase, as do the server, app, audio and cache fields
 * and the RSS, ONE and TWO constants. Only the Dialog overload of text is defined in this class.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest extends ScreenTestBase {
    @Test
    public void refreshExpandsTheFeedAgainWithASpinner() {
        Podcast33079 list = launch();
        // A feed with a third item is served before refresh, so the new row can only come from
        // fetching the feed again.
        server.serve("/podcast/feed.xml", "application/rss+xml", RSS.replace("</channel>",
                "<item><title>Three</title><enclosure url=\"http://example.com/podcast/three.mp3\"/></item></channel>"));

        shadowOf(list).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The spinner shows while the refresh runs and is gone once the third row appears.
        assertNotNull(refresh.getActionView());
        drive(() -> rows(list).size() == 3);
        assertTrue(rows(list).get(2).startsWith("Three"));
        assertNull(refresh.getActionView());
    }

    @Test
    public void tappingARowOpensTheEpisodeScreenOnThatEpisode() {
        Podcast33079_Episode episode = open(launch(), 1);

        assertEquals("Two", text(episode, R.id.title_text));
        // Row 1 is the second of two episodes, which gives the "2 of 2" position.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("Jan 2, 2020", text(episode, R.id.date_text));
        assertEquals("Second episode", text(episode, R.id.description_text));
        assertEquals("0:45", text(episode, R.id.time_total));
    }

    @Test
    public void shareSendsTheListeningToText() {
        Podcast33079 list = launch();

        pick(list, 0, R.string.audio_context_menu_share);
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the title, then the show and date in parentheses, then the episode
        // link.
        assertEquals("Listening to One (Test Show, Jan 1, 2020) " + ONE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatComesFromTheOptionsMenuAndTheIndicator() {
        Podcast33079 list = launch();

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The mode is also stored by name under REPEAT_MODE in the preferences file named here.
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev662530.app826005.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        // The indicator steps on from the list's mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void propertiesOfALiveStreamShowTheServersFigures() throws Exception {
        // Writes a saved playlist holding one live stream into the episodes file before launch, so
        // the list shows that stream.
        Playlist.Builder saved = new Playlist.Builder(null);
        saved.source = "Podcast33079/podcast_playlist_826005_662530_33079";
        saved.timestamp = System.currentTimeMillis();
        AudioItem.Builder live = new AudioItem.Builder();
        live.uri = "http://example.com/live";
        live.title = "Live";
        live.type = AudioItem.Type.STREAM;
        saved.items = Collections.singletonList(live.build());
        try (java.io.Writer out = new java.io.FileWriter(app.getFileStreamPath(Podcast33079.EPISODES_FILENAME))) {
            out.write(Podcast33079_PlaylistManager.toJson(saved.build()).toString());
        }
        // Field order, traced through the assertions: listeners 12, status 1 (online), peak 40,
        // maximum 100, unique 30, bitrate 128, then the song title.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Live Set</body></html>");
        Podcast33079 list = launch(1);

        pick(list, 0, R.string.audio_context_menu_properties);
        drive(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        assertEquals("Live\n\nLive Set", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("Server status: online\nListeners: 12 (30 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
    }

    /** The figures come only from a status page that has them all. */
    @Test
    public void streamInfoIsEmptyUnlessTheStatusPageHoldsTheFigures() {
        // The callback is null, and doInBackground is called directly, so no callback runs and the
        // result is checked on the test thread.
        StreamInfoTask task = new StreamInfoTask(null);
        // assertSame requires the shared empty instance itself, not just an equal one.
        assertSame(StreamInfo.empty(), task.doInBackground("http://example.com/live"));
        // A page without the figures and a page with only five values both give the empty info.
        // The case after them shows that six numbers and an empty title are enough.
        for (String page : new String[] {"<html><body>offline</body></html>", "12,1,40,100,30"}) {
            server.serve("/7.html", "text/html", page);
            assertSame(page, StreamInfo.empty(), task.doInBackground("http://example.com/live"));
        }
        server.serve("/7.html", "text/html", "<html><body>3,0,40,100,5,64,</body></html>");
        StreamInfo info = task.doInBackground("http://example.com/live");
        // The status is the second field, so 0 here, and the unique listeners the fifth, so 5.
        assertEquals(0, info.serverStatus);
        assertEquals(5, info.uniqueListeners);
        assertEquals("", info.getSongTitle());
    }

    /** Which entries the row's context menu offers for each cache status of a remote episode. */
    @Test
    public void contextMenuEntriesFollowTheCacheStatus() {
        Podcast33079 list = launch();
        String[] all = {"Download and play", "Download", "Stream", "Properties", "Share"};
        assertEquals(Arrays.asList(all), titles(menu(list, 0)));

        cache.setStatus(ONE, CacheItem.Status.DOWNLOADING);
        // While downloading, the only action offered is to cancel.
        assertEquals(Arrays.asList("Cancel download", "Properties", "Share"), titles(menu(list, 0)));
        cache.setStatus(ONE, CacheItem.Status.STREAMING);
        assertEquals(Arrays.asList("Download", "Properties", "Share"), titles(menu(list, 0)));
        // A pinned item offers Play and Delete whatever its status, here STREAMING.
        cache.setPinned(ONE, true);
        assertEquals(Arrays.asList("Play", "Delete download", "Properties", "Share"), titles(menu(list, 0)));
    }

    @Test
    public void playFromTheListStartsTheServiceAndTheTransportControlsDriveIt() {
        Podcast33079 list = launch();

        // Streaming row 1 starts the audio service on the second episode.
        pick(list, 1, R.string.audio_context_menu_stream);
        drive(() -> audio.isPlaying());
        assertEquals(TWO, audio.getCurrentItem().uri);
        list.findViewById(R.id.pause).performClick();
        drive(() -> audio.isPaused());
        list.findViewById(R.id.play).performClick();
        drive(() -> audio.isPlaying());
        list.findViewById(R.id.prev).performClick();
        drive(() -> audio.isPlaying() && ONE.equals(audio.getCurrentItem().uri));
        list.findViewById(R.id.next).performClick();
        drive(() -> audio.isPlaying() && TWO.equals(audio.getCurrentItem().uri));
        // The row that stopped playing shows Stopped and offers Stream again.
        assertTrue(rows(list).get(0).endsWith("| Stopped") && titles(menu(list, 0)).contains("Stream"));
        list.findViewById(R.id.stop).performClick();
        drive(() -> audio.isStopped());
    }

    @Test
    public void aDownloadCanBeCancelledAndADownloadedFileDeleted() throws Exception {
        Podcast33079 list = launch();
        pick(list, 0, R.string.audio_context_menu_download);
        drive(() -> rows(list).get(0).endsWith("| Downloaded"));
        File file = new File(cache.getFilePath(ONE));
        assertTrue(file.exists());

        pick(list, 0, R.string.audio_context_menu_delete);
        // Deleting removes the file, returns the row to Ready and shows a toast.
        drive(() -> !file.exists() && rows(list).get(0).endsWith("| Ready"));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // A proxy that never answers keeps the next download running until it is cancelled. The
        // cancel is reported once; the download after it shows that the cancelled one has ended.
        final List<Intent> cancelled = new ArrayList<>();
        // Records the downloader's cancel broadcasts to count them.
        IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app826005.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent);
            }
        }, filter);
        // The current proxy port is saved here and restored after the cancelled download.
        String proxyPort = System.getProperty("http.proxyPort");
        // A local socket that is never accepted from. With the proxy port pointed at it, the
        // download connects but gets no answer, so it stays running.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            pick(list, 1, R.string.audio_context_menu_download);
            drive(() -> rows(list).get(1).endsWith("| Downloading"));
            pick(list, 1, R.string.audio_context_menu_cancel_download);
            drive(() -> rows(list).get(1).endsWith("| Download cancelled"));
        }
        // A cancelled download leaves nothing cached.
        assertFalse(cache.isCached(TWO));
        System.setProperty("http.proxyPort", proxyPort);
        pick(list, 1, R.string.audio_context_menu_download);
        drive(() -> rows(list).get(1).endsWith("| Downloaded"));
        // Only one cancel broadcast arrived, even though a download ran after it.
        assertEquals(1, cancelled.size());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisodeFromBothScreens() {
        Podcast33079 list = launch();
        pick(list, 0, R.string.audio_context_menu_stream);
        drive(() -> audio.isPlaying());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast33079_Episode.class.getName(), intent.getComponent().getClassName());
        // Row 0 is playing, so the episode screen is opened at track index 0.
        assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));

        Podcast33079_Episode episode = open(list, 1);
        assertEquals("Two", text(episode, R.id.title_text));
        // The episode screen showing Two switches to the playing One.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("One", text(episode, R.id.title_text));
    }

    /**
     * Reads a text view inside a dialog by looking it up from the dialog window's decor view.
     */
    static String text(android.app.Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }
}
