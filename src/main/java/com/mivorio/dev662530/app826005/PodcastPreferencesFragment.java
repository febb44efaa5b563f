/*
 * Shows the podcast settings screen from an XML preference resource and keeps each list
 * preference's summary set to the label of its chosen entry. onCreatePreferences inflates the
 * screen and caches the play-mode list. onResume fills that list's summary and starts listening to
 * the default shared preferences. onPause stops listening, so change events refresh summaries only
 * while the fragment is in the foreground.
 */
package com.mivorio.dev662530.app826005;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference defaultPlayModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        defaultPlayModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != prefs) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void onResume() {
        super.onResume();
        // Needs onCreatePreferences() to have run first; otherwise defaultPlayModePreference is
        // null and this throws.
        defaultPlayModePreference.setSummary(defaultPlayModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != prefs) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for a key that is not on this screen, and the instanceof
        // test below is false for null, so such changes are skipped.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
