/*
 * Lists the states a playlist manager moves through while loading, expanding and saving a
 * playlist. Each stage has an in-progress value, a success value and failure or cancel values.
 */
package net.pririvio.quranmp3;

/**
 * What a playlist manager is doing or last did. The managers store its name in their preferences
 * and send it with their not-loaded and error broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a file within its maximum age. */
    FRESH,
    /** Not loaded: the file is older than its maximum age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
