/*
 * Static helpers that read the current configuration, display metrics and theme of a Context. No
 * state is kept, so each call reads live values and follows rotation or theme changes.
 */
package net.pririvio.quranmp3;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Screen measurements and theme colours.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True on a screen at least 600dp wide, such as a tablet or a landscape layout. */
    public static boolean isWideScreen(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // screenWidthDp is the current width, so one device can give false in portrait and true in
        // landscape.
        return config.screenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource a theme attribute points at, such as a style, or 0 when it points at none. */
    public static int resolveAttributeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour of a theme style, or -1 when it has none. */
    public static int resolveThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, -1);
        // recycle hands the TypedArray back for reuse, so it must come after the colour is read.
        a.recycle();
        return color;
    }

    /** The colour made fully opaque, for tinting icons and texts with it. */
    public static int adjustColor(int color) {
        // Only the alpha byte is forced to FF. For example, 0x80336699 becomes 0xFF336699 and its
        // RGB stays the same.
        return color | 0xFF000000;
    }
}
