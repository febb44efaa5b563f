/*
 * Exercises the episode screen opened from the list screen: its play, pause and stop controls, the
 * download, delete and share menu items, and the FormatUtils time formatting. After each click, a
 * condition is handed to drive, and the asserts that follow read the screen only once that
 * condition holds. The list's row is checked as well, because it reports the same playback state
 * as the episode screen.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest extends ScreenTestBase {
    @Test
    public void playPauseAndStopFollowTheServicesStateChanges() {
        Podcast33079 list = launch();
        Podcast33079_Episode episode = open(list, 0);
        View play = episode.findViewById(R.id.play);
        View pause = episode.findViewById(R.id.pause);

        play.performClick();
        // Streaming is expected straight after the click, before any drive, and again once the
        // pause button shows.
        assertEquals("Streaming", text(episode, R.id.status_text));
        drive(() -> pause.getVisibility() == View.VISIBLE);
        assertEquals(ONE, audio.getCurrentItem().uri);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));

        pause.performClick();
        drive(() -> play.getVisibility() == View.VISIBLE);
        assertTrue(audio.isPaused());
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        play.performClick();
        drive(() -> pause.getVisibility() == View.VISIBLE);
        assertEquals("Streaming", text(episode, R.id.status_text));
        // The row text is the title, the date and the state joined by " | "; row 0 is the episode
        // opened at index 0.
        assertEquals("One | Jan 1, 2020 | Streaming", rows(list).get(0));

        // The screen clears its status line for STOPPED; the list's row shows it.
        shadowOf(episode).clickMenuItem(R.id.stop);
        drive(() -> audio.isStopped());
        assertEquals("", text(episode, R.id.status_text));
        assertEquals("One | Jan 1, 2020 | Stopped", rows(list).get(0));
    }

    @Test
    public void downloadAndDeleteFromTheOptionsMenu() {
        Podcast33079_Episode episode = open(launch(), 1);
        // The Menu is taken once from the toolbar, so the visibility checks after download and
        // delete read the same object.
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.download);
        drive(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        // The download of the episode at index 1 is checked at the path cache.getFilePath gives
        // for TWO; the same File is checked again after delete.
        File file = new File(cache.getFilePath(TWO));
        assertTrue(file.exists());
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.delete);
        drive(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(file.exists());
    }

    @Test
    public void shareSendsTheListeningToTextOfTheShownEpisode() {
        Podcast33079_Episode episode = open(launch(), 1);

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent send = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the title, then the show and date in parentheses, then the episode's URI.
        assertEquals("Listening to Two (Test Show, Jan 2, 2020) " + TWO, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void timesReadAsMinutesAndSecondsOrHoursMinutesAndSeconds() {
        // 59999 ms truncates to 0:59 and does not round up; 3723000 ms is 1 h 2 min 3 s, so an
        // hours field appears only from 3600000 on; -1 reads as 0:00; formatSeconds(90) gives
        // 1:30.
        assertEquals("0:00", FormatUtils.formatMillis(0));
        assertEquals("0:59", FormatUtils.formatMillis(59999));
        assertEquals("1:01", FormatUtils.formatMillis(61000));
        assertEquals("59:59", FormatUtils.formatMillis(3599000));
        assertEquals("1:02:03", FormatUtils.formatMillis(3723000));
        assertEquals("0:00", FormatUtils.formatMillis(-1));
        assertEquals("1:30", FormatUtils.formatSeconds(90));
    }
}
