/*
 * A Runnable the podcast screen can run when a track-info lookup fails. It closes dialog 3 and
 * shows the unable_to_get_track_info message as a long toast.
 */
package net.pririvio.quranmp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Podcast37191_TrackInfoFailure implements Runnable {

    Podcast37191_TrackInfoFailure(Podcast37191 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast37191 podcast;
}
