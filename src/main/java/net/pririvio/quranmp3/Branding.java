/*
 * Looks up display values through the given context: the primary colour resolved from its current
 * theme, and the app name from string resources.
 */
package net.pririvio.quranmp3;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's colour and name as the screens show them.
 */
public final class Branding {

    private Branding() {
    }

    /** The theme's primary colour, the toolbar's, or -1 when the theme has none. */
    public static int getSwatchColor(Context context) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to their final value. The type range check
        // then accepts only a literal colour integer, so any other kind of value falls through to
        // -1.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /** The app's name. The swatch colour plays no part in it here. */
    public static String getDisplayName(Context context, int swatchColor) {
        return context.getString(R.string.app_name);
    }
}
