/*
 * Reads the saved default play mode and shows the preferences screen as a single fragment filling
 * the activity's content view.
 */
package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

/**
 * The preferences screen, which hosts PodcastPreferencesFragment.
 */
public class PodcastPreferences extends AppCompatActivity {

    /**
     * The DEFAULT_PLAY_MODE preference; STREAM when it is unset or holds no PlayMode name.
     */
    public static PlayMode getPlayMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
        try {
            // valueOf matches constant names exactly and is case-sensitive, so a stored "stream"
            // lands in the catch as well.
            return PlayMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PlayMode.STREAM;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first creation; after recreation the fragment manager restores the
        // fragment itself, and replacing again would build a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PodcastPreferencesFragment())
                    .commit();
        }
    }
}
