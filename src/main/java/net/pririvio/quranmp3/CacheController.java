/*
 * Lets list code ask the download cache, by uri, for an item's status and saved playback progress,
 * and be told when a status changes.
 */
package net.pririvio.quranmp3;

/**
 * What a list needs to know of the download cache: an item's status and its stored playback
 * progress.
 */
public interface CacheController {

    int getProgress(String uri);

    CacheItem.Status getStatus(String uri);

    /** Told of every status change of a cache item. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
