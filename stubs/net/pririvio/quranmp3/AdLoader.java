/*
 * Static-only helper that never touches the activity or layout it is given; showInterstitial
 * always calls the launcher before returning.
 */
package net.pririvio.quranmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service, which is not rebuilt: banners load nothing and an
 * interstitial is never shown, so its launcher runs at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into the layout. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would show an interstitial when one is due; then runs the launcher. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    /** Would make the next interstitial due again. */
    public static void resetInterstitial() {
    }

    /** Would release the ads of a stopped activity. */
    public static void onActivityStop(Activity activity) {
    }
}
