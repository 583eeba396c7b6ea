package net.pririvio.quranmp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures the Glide image loader.
 *
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    /**
     * ARGB_8888 uses four bytes per pixel, giving full colour and alpha at a higher memory cost.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        //Sets the default bitmap config for All Glide requests.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
