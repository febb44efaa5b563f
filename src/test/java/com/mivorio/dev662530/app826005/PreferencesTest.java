/*
 * Checks that the default play mode list on the settings screen shows the chosen entry as its
 * summary, and that the static play mode reader returns the matching mode, both for the first
 * value and after the value changes to download.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void playModeSummaryFollowsTheChoiceAndIsReadBack() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class,
                new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class)).setup().get();
        // The test finds the fragment in android.R.id.content, so setup must have placed it there.
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(screen));

        // setValue does not call the preference's change listener, so the checks below pass only
        // if the summary and the read-back follow the stored value itself.
        mode.setValue("DOWNLOAD");

        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
    }
}
