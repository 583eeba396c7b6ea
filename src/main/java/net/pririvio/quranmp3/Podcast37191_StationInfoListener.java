/*
 * Passes the result of one item's HtmlFetchTask download back to the podcast screen. A completed
 * download goes to showTrackInfo together with the item, and two error codes record the item's uri
 * in the podcast's lastBadUri field.
 */
package net.pririvio.quranmp3;

/**
 * Download callback that remembers the station for two specific error codes and forwards completed
 * results to the podcast.
 */
final class Podcast37191_StationInfoListener implements HtmlFetchTask.DownloadListener {

    Podcast37191_StationInfoListener(Podcast37191 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only -3 and -1 mark the station; any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadUri = item.uri;
        }
    }

    @Override
    public final void onComplete(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    /**
     * Both fields are set once in the constructor and read by whichever callback fires.
     */
    final Podcast37191 podcast;
    final AudioItem item;
}
