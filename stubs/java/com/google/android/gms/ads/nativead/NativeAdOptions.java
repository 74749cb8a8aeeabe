// Stand-in for Google Mobile Ads' NativeAdOptions.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;
    public static final int ADCHOICES_BOTTOM_RIGHT = 2;
    public static final int ADCHOICES_BOTTOM_LEFT = 3;
    private int adChoicesPlacement = ADCHOICES_TOP_RIGHT;

    public static class Builder {
        private final NativeAdOptions options = new NativeAdOptions();

        public Builder setAdChoicesPlacement(int placement) {
            options.adChoicesPlacement = placement;
            return this;
        }

        /**
         * Returns one shared object, so later setters change it; the library builds a new one.
         */
        public NativeAdOptions build() {
            return options;
        }
    }
}
