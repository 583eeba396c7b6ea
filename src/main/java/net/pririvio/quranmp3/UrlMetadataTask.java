/*
 * Reads the tags of the file at urls[0] on the AsyncTask background thread. It hands the result,
 * or null after a RuntimeException, to the listener on the main thread.
 */
package net.pririvio.quranmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
final class UrlMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {

    private final TrackInfoListener listener;

    UrlMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends no extra request headers. setDataSource throws
            // IllegalArgumentException, a RuntimeException, when the source cannot be read.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release runs after success and failure alike. Its IOException is caught here so it
            // cannot replace the returned value.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
