/*
 * Matches AsyncTask.cancel, so AsyncTask lookups implement it with no extra code.
 */
package net.pririvio.quranmp3;

/**
 * A running track-info lookup (HtmlFetchTask, AssetMetadataTask or UrlMetadataTask) that a screen
 * can cancel.
 */
interface TrackInfoLoader {

    boolean cancel(boolean mayInterruptIfRunning);
}
