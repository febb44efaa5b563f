package com.mivorio.dev662530.app826005;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that keeps each list preference's shown text in step with its stored value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference defaultPlayModePreference;

    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen screen = a_4.a(d_3, b());
        final android.support.v7.preference.d preferenceManager = this.a_4;
        boolean screenChanged = false;
        // The held screen is replaced only by a different one, and the old screen gets l() before
        // it is dropped.
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        }
        if (screenChanged && screen != null) {
            this.b = true;
            // Message 1 is posted at most once, and not at all while one is still queued.
            if (this.c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        defaultPlayModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so changes are heard only while
        // resumed.
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (null != prefs) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void onResume() {
        super.onResume();
        // Needs a() to have run first; otherwise defaultPlayModePreference is null and this
        // throws.
        defaultPlayModePreference.a((CharSequence) defaultPlayModePreference.f().toString());
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (null != prefs) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only list preferences get their text refreshed. Other keys, and keys with no preference,
        // are ignored.
        Preference pref = (Preference)a(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.a(listPref.f());
        }
    }
}
