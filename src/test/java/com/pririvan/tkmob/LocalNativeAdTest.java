package com.pririvan.tkmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import AdListenerHolder.NativeListAdListener;

import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.totalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;


/**
 * The native list ad over the ad-mediation server stand-in: loaded from the server's first native
 * source and rendered into the big and the medium layouts.
 */
public class LocalNativeAdTest extends AdServerTestBase {

    @Test
    public void nativeAdLoadsAndRendersIntoItsLayouts() throws Exception {
        connect("native-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> headlines = new ArrayList<>();
        LocalNativeAd nativeAd = LocalNativeAd.getInstance();
        nativeAd.setListener(new NativeListAdListener() {
            @Override
            public void onAdLoaded(String headline, String body, String iconUrl, Drawable image) {
                headlines.add(headline);
            }

            @Override
            public void onAdFailed(TkAdError error) {
            }
        });
        nativeAd.loadAd();
        waitFor(nativeAd::isLoaded);
        assertEquals("AdMob ad", headlines.get(0));

        FrameLayout big = new FrameLayout(activity);
        assertTrue(nativeAd.installBigAd(activity, big, Color.WHITE));
        assertEquals("AdMob ad", ((TextView) big.findViewById(R.id.headline)).getText().toString());
        FrameLayout medium = new FrameLayout(activity);
        assertTrue(nativeAd.installMediumAd(activity, medium));
        assertEquals("Open", ((TextView) medium.findViewById(R.id.call_to_action)).getText().toString());
    }
}
