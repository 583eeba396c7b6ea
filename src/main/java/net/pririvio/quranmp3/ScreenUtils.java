package net.pririvio.quranmp3;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measurements.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True on a screen at least 600dp wide, such as a tablet or a landscape layout. */
    public static boolean isWideScreen(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.screenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
