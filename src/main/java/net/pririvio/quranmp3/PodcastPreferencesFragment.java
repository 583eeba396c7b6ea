package net.pririvio.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * The Fragment that displays the podcast preferences, such as the default play mode.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    //----------------------------------------------------------------------------------------------
    // VIEWS

    private ListPreference playModePreference;

    //----------------------------------------------------------------------------------------------
    // LIFECYCLE

    @Override
    public final void a() {
        // Must be called after super.onCreate, otherwise this throws.
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = a.a(d_3, b());

        // set the new root if it changed
        android.support.v7.preference.d preferenceManager = a;
        boolean rootChanged = preferenceScreen != preferenceManager.c;
        if (rootChanged) {
            // remove old root if needed
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
        }
        if (rootChanged && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up by the same "DEFAULT_PLAY_MODE" key that PodcastPreferences reads. The cast
        // throws if that preference is not a ListPreference, and onResume dereferences the result.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so changes are handled only while the fragment
        // is resumed.
        super.onPause();
        // Unregister the listener whenever a key changes
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the user's current play mode
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // Register the preference listener to see when a preference changes
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // instanceof is false for null, so keys with no matching preference are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            // Refresh the list preference with its current entry
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }

}
