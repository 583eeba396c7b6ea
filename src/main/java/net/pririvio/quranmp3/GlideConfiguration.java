package net.pririvio.quranmp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures the Glide image loader.
 *
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * ARGB_8888 uses four bytes per pixel, giving full colour and alpha at a higher memory cost.
     */
    @Override
    public final void a(GlideBuilder builder) {
        //Sets the default bitmap config for All Glide requests.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
