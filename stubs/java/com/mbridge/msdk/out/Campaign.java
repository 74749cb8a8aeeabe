// Stand-in for Mintegral's Campaign: one placeholder native ad (text only).
package com.mbridge.msdk.out;

import android.graphics.drawable.Drawable;

public class Campaign {
    private final int index;

    public Campaign(int index) {
        this.index = index;
    }

    public String getAppName() {
        return "Mintegral ad " + (index + 1);
    }

    public String getAppDesc() {
        return "A placeholder native ad";
    }

    public String getAdCall() {
        return "Install";
    }

    /**
     * Null here, like the image URL below, while the SDK's campaigns carry icon and image URLs.
     */
    public String getIconUrl() {
        return null;
    }

    public Drawable getIconDrawable() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public String getPackageName() {
        return "";
    }

    public String getSize() {
        return "";
    }

    public int getType() {
        return 0;
    }

    public double getRating() {
        return 0;
    }
}
