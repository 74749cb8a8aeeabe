package com.pririvan.tkmob;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The bid native job: the "bid_native" sources (Mintegral header bidding and Appnext) load, the
 * winning bid is shown in the game list's slot and its display is reported with both names.
 */
public class BidNativeAdTest extends AdServerTestBase {

    @Test
    public void winningBidIsShownAndReported() throws Exception {
        connect("bid-native-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BidNativeAd bid = BidNativeAd.getInstance();
        bid.requestAd(activity);
        waitFor(() -> bid.isAppWallAdLoaded(activity, false));

        FrameLayout slot = new FrameLayout(activity);
        assertTrue(bid.installBigNative(activity, slot));
        assertTrue(slot.getChildCount() > 0);
        waitFor(() -> {
            for (JSONObject report : adServer.reports()) {
                if ("display".equals(report.getString("type")) && "bid_native".equals(report.getString("placement"))
                        && report.getString("adSource").contains("_")) return true;
            }
            return false;
        });
        bid.releaseAdapters();
    }
}
