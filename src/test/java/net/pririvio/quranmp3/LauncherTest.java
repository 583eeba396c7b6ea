/*
 * Checks that the launcher shows one entry per podcast and that tapping each entry starts that
 * podcast's list screen. Each entry is found by its label text in the window's view tree, and the
 * result is read from the activity intents Robolectric records.
 */
package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Taps the launcher's entry that shows the label. */
    private static void tap(MainActivity launcher, int label) {
        // findViewsWithText matches on displayed text, so requiring exactly one hit means a
        // missing or repeated label fails here instead of clicking some other view.
        ArrayList<View> entries = new ArrayList<>();
        launcher.getWindow().getDecorView().findViewsWithText(entries, launcher.getString(label),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, entries.size());
        entries.get(0).performClick();
    }

    @Test
    public void eachEntryOpensItsPodcastList() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(launcher, R.string.Podcast37189_activity_title);
        // getNextStartedActivity removes the oldest recorded intent, so each check uses up one
        // start.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("net.pririvio.quranmp3.Podcast37189", started.getComponent().getClassName());

        tap(launcher, R.string.Podcast37191_activity_title);
        started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("net.pririvio.quranmp3.Podcast37191", started.getComponent().getClassName());
        // Both recorded starts have been taken, so null here means neither tap started a second
        // activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
