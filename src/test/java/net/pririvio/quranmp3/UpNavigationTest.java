package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class UpNavigationTest {

    @Test
    public void upFromAPodcastScreenReturnsToTheLauncher() {
        Host host = new Host();
        host.bindable(AudioService.class, "net.pririvio.quranmp3.audio.action.START");
        host.bindable(AudioCacheService.class, "net.pririvio.quranmp3.AudioCache.action.START");
        Podcast37189 screen = Robolectric.buildActivity(Podcast37189.class).setup().get();
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.Podcast37189_activity_title), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
