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

    /** A podcast screen's hooks as the podcast screens fill them in. */
    public static class Screen extends AndromoActivity {
        private static ParentActivityChecker parentChecker = new ParentActivityChecker();
        int swatchColor;
        int swatchTextColor;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Podcast";
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            swatchColor = color;
            swatchTextColor = textColor;
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setToolbarTitle(R.string.Podcast37191_activity_title);
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.Podcast37191_activity_title), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(screen.getResources().getColor(R.color.primary), screen.swatchColor);
        assertEquals(-1, screen.swatchTextColor);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
