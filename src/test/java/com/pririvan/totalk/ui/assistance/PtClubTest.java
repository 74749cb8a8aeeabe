package com.pririvan.totalk.ui.assistance;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.main.MainPtFragment;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        main.findViewById(R.id.tab_main_free_pt).performClick();
        Screens.until(() -> Screens.fragment(main.getSupportFragmentManager(), MainPtFragment.class) != null);
        MainPtFragment points = Screens.fragment(main.getSupportFragmentManager(), MainPtFragment.class);
        ((ViewPager) points.getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        PtClubFragment club = Screens.fragment(points.getChildFragmentManager(), PtClubFragment.class);
        TextView status = club.getView().findViewById(R.id.spread_activity_status_tv);
        Screens.until(() -> status.getText().length() > 0);
        club.getView().findViewById(R.id.spread_activity_layout).performClick();

        Intent started = Screens.started(main, SpreadDetailActivity.class);
        SpreadDetailActivity detail = Robolectric.buildActivity(SpreadDetailActivity.class, started).setup().get();
        Screens.until(() -> Screens.fragment(detail.getSupportFragmentManager(), SpreadWonDialogFragment.class) != null);
        assertEquals("0PT", ((TextView) detail.findViewById(R.id.spread_detail_amount)).getText().toString());

        JSONObject spread = (JSONObject) backend.store().table("spreadByAccount").get(accountId);
        spread.put("currentPoint", "100");
        spread.put("status", "WAIT_FOR_RECEIVE");
        detail.onRefresh();
        Screens.until(() -> "2".equals(detail.findViewById(R.id.spread_detail_copy_btn).getTag()));
        detail.findViewById(R.id.spread_detail_copy_btn).performClick();
        Map<String, Object> spreads = backend.store().table("spread");
        Screens.until(() -> "COMPLETE".equals(((JSONObject) spreads.get(spread.getString("id"))).getString("status")));
    }
}
