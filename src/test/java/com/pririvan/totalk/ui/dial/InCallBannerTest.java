package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.totalk.R;

import org.junit.Test;

import standin.adserver.AdServer;

/**
 * The in-call banner: once the room call it dialled runs, the chat room's call screen shows the
 * banner of the ad server's "incall_banner" placement.
 */
public class InCallBannerTest extends CallTestBase {

    @Test
    public void runningRoomCallShowsTheInCallBanner() throws Exception {
        AdServer adServer = AdServer.start();
        TkMobManager.getInstance().reset();
        AdServer.acceptToken("in-call-banner-test-token");
        TkMobManager.getInstance().setCredentials("test-app", "in-call-banner-test-token");

        ChatRoomInCallActivity.startInCallActivity(app, "tk100001", "1000", "caller", 2, false);
        ChatRoomInCallActivity room = start(ChatRoomInCallActivity.class, started(ChatRoomInCallActivity.class));
        LinearLayout banner = room.findViewById(R.id.ad_layout);
        assertEquals(0, banner.getChildCount());
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        waitUntil(() -> banner.getChildCount() > 0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        waitUntil(() -> adServer.reports().stream().anyMatch(InCallBannerTest::incallBannerLoaded));
    }

    private static boolean incallBannerLoaded(JSONObject report) {
        return "incall_banner".equals(report.getString("placement")) && "admob".equals(report.getString("adSource"))
                && "load".equals(report.getString("type")) && "success".equals(report.getString("result"));
    }
}
