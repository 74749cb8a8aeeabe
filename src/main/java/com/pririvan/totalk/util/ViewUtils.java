package com.pririvan.totalk.util;

import android.content.res.Resources;
import android.graphics.Outline;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * View helpers shared by the screens.
 */
public class ViewUtils {

    private static final float FLOATING_ACTION_BUTTON_ELEVATION_DP = 6f;

    /**
     * Styles a floating action button container: a round outline that clips its content and casts
     * the shadow of a raised button.
     */
    public static void applyStyle(View view, Resources res) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        view.setClipToOutline(true);
        view.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                FLOATING_ACTION_BUTTON_ELEVATION_DP, res.getDisplayMetrics()));
    }
}
