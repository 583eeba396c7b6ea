package net.pririvio.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} variant that detaches the underlying adapter when the
 * view gets detached from the window.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
public class DetachingRecyclerView extends RecyclerView {

    /**
     * Initializes a new instance of {@link DetachingRecyclerView}.
     *
     * @param context The {@link Context}.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    /**
     * Initializes a new instance of {@link DetachingRecyclerView}.
     *
     * @param context The {@link Context}.
     * @param attrs   The {@link AttributeSet} attributes.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initializes a new instance of {@link DetachingRecyclerView}.
     *
     * @param context  The {@link Context}.
     * @param attrs    The {@link AttributeSet} attributes.
     * @param defStyle The default style.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clears the underlying {@link RecyclerView.Adapter} when the view is detached from the window.
     *
     */
    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first, then the adapter is dropped. Passing true removes and
        // recycles the current item views instead of keeping them for a new adapter, and the old
        // adapter is unregistered so it no longer references this view.
        super.onDetachedFromWindow();
        //Clears the underlying adapter.
        swapAdapter(null, true);
    }
}
