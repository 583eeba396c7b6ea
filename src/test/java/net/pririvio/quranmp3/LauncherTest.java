package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void eachEntryOpensItsPodcastList() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

        launcher.findViewById(R.id.podcast37189).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("net.pririvio.quranmp3.Podcast37189", started.getComponent().getClassName());

        launcher.findViewById(R.id.podcast37191).performClick();
        started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("net.pririvio.quranmp3.Podcast37191", started.getComponent().getClassName());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
