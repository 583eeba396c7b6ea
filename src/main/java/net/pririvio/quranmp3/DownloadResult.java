/*
 * Carries one reading of a stream server's status page: six counters that are set field by field
 * after construction, and a title fixed at construction.
 */
package net.pririvio.quranmp3;

/**
 * A SHOUTcast station's status as its 7.html page gives it. The one empty result stands for a
 * station without status.
 */
final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult("");

    int currentListeners;
    /** 1 while the station is on the air, 0 when it is not. */
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbit/s. */
    int bitrate;
    private final String songTitle;

    DownloadResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same shared instance, with an empty title and every counter at 0.
     */
    static DownloadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
