/*
 * Paints a drawable over the edge strips of a RelativeLayout that system window insets cover. The
 * insetForeground attribute supplies the drawable at inflation, fitSystemWindows records the
 * insets and enables drawing when a scrim exists, and draw then paints four edge bands over the
 * children, leaving the inner area clear.
 */
package net.pririvio.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws a scrim in the insets passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private InsetsCallback insetsCallback;
    private Drawable scrim;
    private Rect lastInsets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads from the ScrimInsetsFrameLayout styleable; if no TypedArray comes back, the method
        // returns early and scrim remains null.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (a == null)
            return;

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Drawing stays disabled until fitSystemWindows sees insets and a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim sits above them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the bands to the visible edges.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            // Side bands run only between the top and bottom insets, so corners are painted once;
            // with a 1000 by 600 view and insets top 0, bottom 30, left 60, right 0, the bottom
            // band is 0,570,1000,600 and the left band is 0,0,60,570.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top,
                    width, height - lastInsets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the insets; returning true marks them as consumed.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable request redraws of this view while attached.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback registered through {@link #setOnInsetsCallback(InsetsCallback)}.
     */
    public static interface InsetsCallback {
    }
}
