package net.pririvio.quranmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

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
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Looked up by the same "DEFAULT_PLAY_MODE" key that PodcastPreferences reads. The cast
        // throws if that preference is not a ListPreference, and onResume dereferences the result.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so changes are handled only while the fragment
        // is resumed.
        super.onPause();
        // Unregister the listener whenever a key changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the user's current play mode
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Register the preference listener to see when a preference changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // instanceof is false for null, so keys with no matching preference are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            // Refresh the list preference with its current entry
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

}
