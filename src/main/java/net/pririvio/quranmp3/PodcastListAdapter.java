/*
 * Adapts a Playlist to a RecyclerView, reading the row count and each row's contents from the
 * playlist at bind time. Replacing the playlist or the cache controller calls
 * notifyDataSetChanged, so every visible row is bound again with the new data. Listeners are
 * attached once per created holder and look up the holder's current adapter position when they
 * fire, so a recycled holder reports the row it now shows.
 */
package net.pririvio.quranmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast's episode list: one per playlist item, from the given row layout, with
 * the item's title (bold for the playlist's current item) and, once a cache controller is set,
 * its cache status and saved progress. A tap reports the row to the click listener; a long press
 * lets the context-menu listener fill the row's context menu, whose chosen item then reaches the
 * activity's onContextItemSelected.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

    /**
     * Holds the row's two text views, found once when the row is inflated so that binding needs no
     * lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView statusText;

        RowHolder(View row) {
            super(row);
            titleText = (TextView) row.findViewById(R.id.title_text);
            statusText = (TextView) row.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final TrackListCallbacks.ItemClickListener clickListener;
    private final TrackListCallbacks.ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Both can be replaced after construction and are read afresh on every bind.
     */
    private Playlist playlist;
    private CacheController cacheController;

    /** The playlist and the cache controller may be null; nothing or no status is shown then. */
    public PodcastListAdapter(Context context, TrackListCallbacks.ItemClickListener clickListener,
            TrackListCallbacks.ItemContextMenuListener contextMenuListener, Playlist playlist,
            CacheController cacheController, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the list's data and binds all rows again. A null playlist empties the list, because
     * getItemCount then returns 0.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Setting a controller after rows are shown makes every row bind again and show its status.
     * Null hides the status again.
     */
    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * Needs a playlist: with none set, this dereferences null.
     */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(
                LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at creation, because the
                // holder is reused for other rows. It can be RecyclerView.NO_POSITION while the
                // row is being removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same lookup as the click, so the menu is built for the row under the
                // long press.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleText.setText(item.title);
        // Each bind sets the typeface, bold or normal, so a recycled row never keeps the bold of
        // an earlier current item.
        holder.titleText.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);

        // Starts empty and is always set, so a recycled row's old status is cleared when there is
        // no controller.
        String status = "";
        if (cacheController != null) {
            status = cacheController.getStatus(item.uri).getLabel(context);
            int progress = cacheController.getProgress(item.uri);
            // A progress of 0 or less adds nothing. With label "X" and a progress of 65000 the
            // status reads "X 1:05"; with an empty label it reads just "1:05".
            if (progress > 0) {
                status = (status.length() > 0 ? status + " " : "") + TimeFormatter.formatMillis(progress);
            }
        }
        holder.statusText.setText(status);
    }
}
