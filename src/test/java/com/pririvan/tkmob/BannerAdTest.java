/*
 * Requests banners through the shared BannerAd holder and collects the callback's views, source
 * names or failed source names in lists that waitFor polls. The first two tests connect with a
 * token the server accepts. The no-fill tests set AdStandIn.fill to false, which the base class
 * sets back to true after each test. The game banner test loads two adapters directly, without
 * connecting.
 */
package com.pririvan.tkmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import AdListenerHolder.BannerAdCallback;

import com.pririvan.tkmob.adsource.admob.AdmobGameBannerAd;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.ads.AdStandIn;

/**
 * The banner job over the ad-mediation server stand-in: the server's first source fills the
 * banner; when no network fills, each source is tried in turn before the screen hears of the
 * failure.
 */
public class BannerAdTest extends AdServerTestBase {

    @Test
    public void bannerFromTheFirstSourceShowsThePlaceholder() throws Exception {
        connect("banner-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> banners = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        BannerAd.getInstance().requestBanner(activity, new BannerAdCallback() {
            @Override
            public void onAdLoaded(View adView, String source) {
                banners.add(adView);
                sources.add(source);
            }
        });
        waitFor(() -> !banners.isEmpty());
        // The banner must come from the source the server lists first.
        assertEquals("admob", sources.get(0));
        // The loaded view is a container whose first child is the creative's TextView. Its text is
        // the placeholder headline.
        View creative = ((ViewGroup) banners.get(0)).getChildAt(0);
        assertEquals("AdMob ad", ((TextView) creative).getText().toString());
    }

    @Test
    public void withNoFillEverySourceIsTriedBeforeTheFailureIsTold() throws Exception {
        connect("banner-test-token");
        AdStandIn.fill = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> failed = new ArrayList<>();
        BannerAd.getInstance().requestBanner(activity, new BannerAdCallback() {
            @Override
            public void onAdLoadFailed(String source, String error) {
                failed.add(source);
            }
        });
        waitFor(() -> !failed.isEmpty());
        // Only the last reported name is checked. It must be the final source in the server's
        // order, which shows the chain ran to its end before failing.
        assertEquals("applovin", failed.get(failed.size() - 1));
    }

    @Test
    public void withNoFillTheGameBannersTellTheFailure() throws Exception {
        AdStandIn.fill = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> failed = new ArrayList<>();
        BannerAdCallback callback = new BannerAdCallback() {
            @Override
            public void onAdLoadFailed(String source, String error) {
                failed.add(source);
            }
        };
        // Both adapters read unitId from this one Bundle. Their load methods take the callback and
        // the Bundle in opposite orders.
        Bundle params = new Bundle();
        params.putString("unitId", "1000_2000");
        new com.pririvan.tkmob.adsource.mintegral.BannerAd().load(activity, callback, params);
        new AdmobGameBannerAd().load(activity, params, callback);
        waitFor(() -> failed.size() == 2);
        // One failure per adapter, in the order they were loaded.
        assertEquals(List.of("mintegral", "admob"), failed);
    }
}
