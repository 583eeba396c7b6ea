/*
 * Holds an activity and an intent and, when run, starts that intent from that activity, so a
 * launch can be handed around as a Runnable and done later.
 */
package net.pririvio.quranmp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, for example once an interstitial ad is done.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
