package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsThePlayModeAndStoresTheChoice() {
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences screen = controller.get();
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.options_menu_preferences), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(StreamMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // what the list's dialog does with the user's choice
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(StreamMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // shown again later, the screen starts with the stored choice
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        assertEquals("Download",
                fragment.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
