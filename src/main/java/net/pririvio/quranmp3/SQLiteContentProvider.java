package net.pririvio.quranmp3;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by a SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread sees its own value, and a thread that never set one reads null.
     */
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();
}
