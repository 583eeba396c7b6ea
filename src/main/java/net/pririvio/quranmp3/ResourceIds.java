package net.pririvio.quranmp3;

/**
 * Hands on the generated resource ids that the views read.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        /** The scrim layouts' styleable; index 0 is the inset foreground drawable. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
