/*
 * Ids are indexes into a process-wide list that only grows. An id stays the same for the life of
 * the process, but the same class can get another id after a restart, depending on the order of
 * first requests.
 */
package net.pririvio.quranmp3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers the screens that open others, for analytics: each class name gets an id the first
 * time it is asked for, and the id gives the name back.
 */
public final class SourceIds {

    private static final List<String> names = new ArrayList<>();

    private SourceIds() {
    }

    public static synchronized int getSourceId(Context context, String className) {
        if (!names.contains(className)) {
            names.add(className);
        }
        // indexOf finds the class whether it was just added or was already there. For example,
        // names A and then B get ids 0 and 1.
        return names.indexOf(className);
    }

    /** The class name of an id, or "" for an id never handed out. */
    public static synchronized String getSourceName(Context context, int id) {
        return id >= 0 && id < names.size() ? names.get(id) : "";
    }
}
