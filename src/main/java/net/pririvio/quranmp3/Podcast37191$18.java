package net.pririvio.quranmp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Podcast37191$18 implements Runnable {

    Podcast37191$18(Podcast37191 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast37191 podcast;
}
