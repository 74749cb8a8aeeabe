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

import standin.adserver.AdServer;


/**
 * The native list ad over the ad-mediation server stand-in: loaded from the server's native source
 * and rendered into its layouts, also from within the load callback.
 */
public class LocalNativeAdTest extends AdServerTestBase {

    @Test
    public void nativeAdLoadsAndRendersIntoItsLayouts() throws Exception {
        adServer.placement("native", AdServer.source("admob", "", "", "ca-app-pub-0000000000000000/1000000005"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalNativeAd nativeAd = loadRenderingOnLoad("native-test-token", activity, "AdMob ad");

        FrameLayout big = new FrameLayout(activity);
        assertTrue(nativeAd.installBigAd(activity, big, Color.WHITE));
        assertEquals("AdMob ad", ((TextView) big.findViewById(R.id.headline)).getText().toString());
        FrameLayout medium = new FrameLayout(activity);
        assertTrue(nativeAd.installMediumAd(activity, medium));
        assertEquals("Open", ((TextView) medium.findViewById(R.id.call_to_action)).getText().toString());
    }

    @Test
    public void appnextNativeAdRendersFromItsLoadCallback() throws Exception {
        adServer.placement("native", AdServer.source("appnext", "", "", "standin-native"));
        loadRenderingOnLoad("appnext-native-test-token", Robolectric.buildActivity(Activity.class).setup().get(), "Appnext ad");
    }

    /**
     * Loads the server's native ad with a listener that renders it into the medium layout as soon
     * as it hears of it, and checks that this render showed the loaded ad's headline. The holder
     * outlives a test, so an earlier test's ad is dropped first, as a new process has none.
     */
    private LocalNativeAd loadRenderingOnLoad(String token, Activity activity, String headline) throws Exception {
        connect(token);
        List<String> headlines = new ArrayList<>();
        LocalNativeAd nativeAd = LocalNativeAd.getInstance();
        nativeAd.reset();
        FrameLayout onLoad = new FrameLayout(activity);
        boolean[] renderedOnLoad = new boolean[1];
        nativeAd.setListener(new NativeListAdListener() {
            @Override
            public void onAdLoaded(String title, String body, String iconUrl, Drawable image) {
                headlines.add(title);
                renderedOnLoad[0] = nativeAd.installMediumAd(activity, onLoad);
            }

            @Override
            public void onAdFailed(TkAdError error) {
            }
        });
        nativeAd.loadAd();
        waitFor(nativeAd::isLoaded);
        assertEquals(headline, headlines.get(0));
        assertTrue(renderedOnLoad[0]);
        assertEquals(headline, ((TextView) onLoad.findViewById(R.id.headline)).getText().toString());
        return nativeAd;
    }
}
