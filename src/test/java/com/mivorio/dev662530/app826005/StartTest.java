package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app as the launcher does, with a local server serving the shipped feed URL, and
 * prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ScreenTestBase {
    @Test
    public void theLauncherScreenListsTheFeedsEpisodes() {
        Podcast33079 list = launch();

        CharSequence title = ((Toolbar) list.findViewById(R.id.toolbar)).getTitle();
        List<String> rows = rows(list);
        System.out.println("Toolbar: " + title);
        for (String row : rows) {
            System.out.println("Row: " + row);
        }
        assertEquals(list.getString(R.string.Podcast33079_activity_title), title.toString());
        assertTrue(rows.get(0), rows.get(0).startsWith("One | Jan 1, 2020"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Two | Jan 2, 2020"));
    }
}
