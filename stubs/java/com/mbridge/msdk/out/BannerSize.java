// Stand-in for Mintegral's BannerSize.
package com.mbridge.msdk.out;

public class BannerSize {
    private final int sizeType;
    private final int height;
    private final int width;

    public BannerSize(int sizeType, int height, int width) {
        this.sizeType = sizeType;
        this.height = height;
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
