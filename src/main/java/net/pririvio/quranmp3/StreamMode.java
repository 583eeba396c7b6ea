/*
 * The preference stores constant names, so renaming one stops saved values from matching.
 */
package net.pririvio.quranmp3;

/**
 * How an episode that is not in the cache is played: streamed from its address, or downloaded
 * first and then played from the file. The preference DEFAULT_PLAY_MODE holds one of the names.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
