/*
 * Implementations must accept null, which the tasks pass on failure.
 */
package net.pririvio.quranmp3;

/**
 * Receives the tags read by AssetMetadataTask or UrlMetadataTask, on the main thread; null when
 * the file could not be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
