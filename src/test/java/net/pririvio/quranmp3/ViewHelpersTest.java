package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {

    private static RecyclerView.Adapter<RecyclerView.ViewHolder> emptyAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(emptyAdapter());
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    private static int spanCountOnScreen(String qualifiers, int recyclerWidth) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(emptyAdapter());
        // attached, then detached and attached again, as when the screen comes back
        for (int i = 0; i < 2; i++) {
            activity.setContentView(recycler, new ViewGroup.LayoutParams(recyclerWidth, 100));
            recycler.measure(View.MeasureSpec.makeMeasureSpec(recyclerWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, recyclerWidth, 100);
            recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        return manager.getSpanCount();
    }

    @Test
    public void gridPicksItsColumnsOnAWideScreenOnly() {
        // 1200px wide at mdpi: target column 400px; of an 1800px recycler's 450px (4 columns)
        // and 360px (5 columns), 360px is nearest.
        assertEquals(5, spanCountOnScreen("w1200dp-h800dp-mdpi", 1800));
        assertEquals(3, spanCountOnScreen("w360dp-h640dp-mdpi", 1800));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsPaintedInTheInsetBands() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        layout.layout(0, 0, 100, 100);
        ReflectionHelpers.callInstanceMethod(layout, "fitSystemWindows",
                ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(0, 10, 0, 20)));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    @Test
    public void glideTakesItsDecodeFormatFromTheModule() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888,
                ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
