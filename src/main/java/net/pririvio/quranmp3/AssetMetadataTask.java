/*
 * Reads the tags of an asset on a background thread and hands the result to a listener on the main
 * thread. doInBackground points a MediaMetadataRetriever at the descriptor's byte range and builds
 * a TrackInfo from it. It always releases the retriever and closes the descriptor, whatever
 * happens. onPostExecute then calls the listener, with null when the tags could not be read.
 */
package net.pririvio.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets.
 */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements TrackInfoLoader {

    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset is a slice of the app's package file,
            // not a file of its own; only the first descriptor passed is used.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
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
