package net.pririvio.quranmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that, on wide screens, picks the column count whose column width
 * best matches the screen width divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Kept equal to the last value passed to setSpanCount, and used as the base count for
     * recomputation. The computed count goes to the grid without passing through setSpanCount,
     * so it never becomes the base.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // With no RecyclerView, computeSpanCount returns the requested count unchanged.
        this.recyclerRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return spanCount;
        } else {
            // Check whether the layout was done.
            int recyclerWidth = recycler.getWidth();
            // Width 0 means not yet laid out; a one-shot listener recomputes after layout.
            if (recyclerWidth == 0) {
                // Not yet laid out. Try again after layout completes.
                recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanUpdateListener(recycler));
                return spanCount;
            } else {
                // It was laid out.  We'll compute the correct span count here.
                Context context = recycler.getContext();
                // Narrow screens keep the requested count.
                if (ScreenUtils.isWideScreen(context)) {
                    int bestCount = spanCount;
                    int bestDiff = Integer.MAX_VALUE;
                    int lastDiff = Integer.MAX_VALUE;
                    // Example: screen 1200, spanCount 3 gives target 400. A recycler of 1800 tries
                    // 600, 450, 360, 300; the diff rises at 300, so the loop stops and picks 5.
                    int targetWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                    // Tries spanCount through spanCount + 8, and stops once the difference starts
                    // to grow.
                    for (int i = 0; i < 9; i++) {
                        int newCount = spanCount + i;
                        int newWidth = recyclerWidth / newCount;
                        int diff = Math.abs(newWidth - targetWidth);
                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestCount = newCount;
                        } else if (diff > lastDiff) {
                            break;
                        }
                        lastDiff = diff;
                    }
                    return bestCount;
                }
                return spanCount;
            }
        }
    }

    /**
     * Called after the layout manager is attached to a {@link RecyclerView}.
     * <p>
     * @param recyclerView The RecyclerView to which GridLayoutManager is attached
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference, so the layout manager does not keep a detached view alive.
        recyclerRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Called after the {@link RecyclerView} is detached from the window.
     * <p>
     * @param view The RecyclerView which is detached from the window and to which GridLayoutManager
     *             is attached
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler r) {
        super.onDetachedFromWindow(view, r);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdateListener(RecyclerView recycler) {
            this.recyclerView = recycler;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Run once: unregister before updating.
            View observed = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated name.
                observed.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                observed.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Try again to update the span count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
