/*
 * Holds one cache entry per audio uri as plain public fields. Its Status enum gives each constant
 * the string resource of its label.
 */
package net.pririvio.quranmp3;

import android.content.Context;

/**
 * The cache's record of one audio uri: its status, whether its file is downloaded, the local
 * file path and the stored playback progress.
 */
public class CacheItem {

    /** The download and playback states of an item, each with its user-facing label. */
    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        /**
         * A string resource id that is resolved only in getLabel, so the label follows the locale
         * of the context passed there.
         */
        private final int label;

        Status(int label) {
            this.label = label;
        }

        public String getLabel(Context context) {
            return context.getString(label);
        }
    }

    public Status status = Status.NONE;
    public boolean cached;
    public String filePath = "";
    public int progress;

    /** A new item with no status, no file and no progress, returned instead of null. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
