/*
 * Groups the two callbacks that PodcastListAdapter calls with a row's adapter position. The class
 * holds no state and cannot be created.
 */
package net.pririvio.quranmp3;

import android.view.ContextMenu;

/**
 * The callbacks a track list screen gives its list rows.
 */
public final class TrackListCallbacks {

    private TrackListCallbacks() {
    }

    /** A row was tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * A row was long pressed: fills the row's context menu. Each item's group id is its action
     * and its item id the row position, as the activity's onContextItemSelected reads them.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
