// Stand-in for StartApp's NativeAdDetails: a placeholder native ad (text only, no images).
package com.startapp.sdk.ads.nativead;

import android.view.View;

import java.util.List;

public class NativeAdDetails implements NativeAdInterface {
    @Override
    public String getTitle() {
        // A fixed title here, whereas StartApp returns the title of the ad it served.
        return "StartApp ad";
    }

    public String getDescription() {
        return "A placeholder native ad";
    }

    public String getImageUrl() {
        return null;
    }

    public String getSecondaryImageUrl() {
        return null;
    }

    public boolean isApp() {
        return false;
    }

    public void registerViewForInteraction(View view, List<View> clickables, NativeAdDisplayListener listener) {
        if (listener == null) return;
        for (View clickable : clickables) clickable.setOnClickListener(v -> listener.adClicked(this));
        view.post(() -> listener.adDisplayed(this));
    }
}
