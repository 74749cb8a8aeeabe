/*
 * Drives the signed-in main screen's points club with Robolectric against the test backend's
 * store. Each test reaches the club through openClub, which taps the points tab, waits for its
 * fragment and turns its pager to page 1. One test advances a spread by editing its store row; the
 * other destroys the main screen while its countdown runs and a reload is pending.
 */
package com.pririvan.totalk.ui.assistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.main.MainPtFragment;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PtClubTest extends AppTestBase {

    /**
     * The points club's spread card starts a spread activity and opens its detail with the won
     * dialog; once the helpers fill it, the detail offers the withdrawal, which receives it.
     */
    @Test
    public void spreadIsCreatedFilledAndReceived() {
        String accountId = Screens.signIn(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        PtClubFragment club = openClub(main);
        TextView status = club.getView().findViewById(R.id.spread_activity_status_tv);
        // The status text stays empty until the club's spread data has arrived, so the card is
        // tapped only once the text shows something.
        Screens.until(() -> status.getText().length() > 0);
        club.getView().findViewById(R.id.spread_activity_layout).performClick();

        // Robolectric only records started activities, so the detail's intent is taken from that
        // record and the screen is built from it.
        Intent started = Screens.started(main, SpreadDetailActivity.class);
        SpreadDetailActivity detail = Robolectric.buildActivity(SpreadDetailActivity.class, started).setup().get();
        // A new spread's detail opens the won dialog, so waiting for it marks the first load as
        // done.
        Screens.until(() -> Screens.fragment(detail.getSupportFragmentManager(), SpreadWonDialogFragment.class) != null);
        assertEquals("0PT", ((TextView) detail.findViewById(R.id.spread_detail_amount)).getText().toString());

        // Changes the account's spread row in place, so the next load reads 100 points in the
        // waiting-to-receive status.
        JSONObject spread = (JSONObject) backend.store().table("spreadByAccount").get(accountId);
        spread.put("currentPoint", "100");
        spread.put("status", "WAIT_FOR_RECEIVE");
        detail.onRefresh();
        // The copy button's tag turns to "2" once the refreshed detail offers the withdrawal.
        Screens.until(() -> "2".equals(detail.findViewById(R.id.spread_detail_copy_btn).getTag()));
        detail.findViewById(R.id.spread_detail_copy_btn).performClick();
        Map<String, Object> spreads = backend.store().table("spread");
        // The withdrawal shows in the spread table, keyed by the spread's id, not in the
        // per-account table.
        Screens.until(() -> "COMPLETE".equals(((JSONObject) spreads.get(spread.getString("id"))).getString("status")));
    }

    /**
     * Leaving the points club while the call cash-back counts down and a reload is on its way: the
     * countdown stops with the screen, and the late reload, finding no screen to fill, reports no
     * failure.
     */
    @Test
    public void leavingTheClubStopsTheCallCountdownAndItsReload() {
        String accountId = Screens.signIn(app);
        JSONObject cashBack = new JSONObject();
        cashBack.put("id", "cash-1");
        cashBack.put("status", "ACTIVE");
        // One hour ahead is 3,600,000 ms, so once a second has ticked the countdown reads "
        // 00:59:" followed by the seconds.
        cashBack.put("deadAt", System.currentTimeMillis() + 3_600_000L);
        backend.store().table("cashBackByAccount").put(accountId, cashBack);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        PtClubFragment club = openClub(controller.get());
        TextView countdown = club.getView().findViewById(R.id.call_activity_cdtv);
        Screens.until(() -> countdown.getText().toString().startsWith(" 00:59:"));
        SwipeRefreshLayout refresh = club.getView().findViewById(R.id.swipeRefreshLayout);
        // Sets the spinner as a swipe would, then starts the reload that lands after the screen is
        // gone.
        refresh.setRefreshing(true);
        club.onRefresh();

        controller.pause().stop().destroy();
        // The spinner turning off shows that the late reload has come back.
        Screens.until(() -> !refresh.isRefreshing());
        String left = countdown.getText().toString();
        // Two seconds of main-looper time would change a running countdown, so equal text shows it
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left, countdown.getText().toString());
        assertNotEquals(app.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the main screen's points tab on its club page. */
    private static PtClubFragment openClub(MainActivity main) {
        main.findViewById(R.id.tab_main_free_pt).performClick();
        Screens.until(() -> Screens.fragment(main.getSupportFragmentManager(), MainPtFragment.class) != null);
        MainPtFragment points = Screens.fragment(main.getSupportFragmentManager(), MainPtFragment.class);
        ((ViewPager) points.getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        // Page 1 is the club, and the pager's pages live in the points fragment's child fragment
        // manager.
        return Screens.fragment(points.getChildFragmentManager(), PtClubFragment.class);
    }
}
