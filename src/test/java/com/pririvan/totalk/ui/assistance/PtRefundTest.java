package com.pririvan.totalk.ui.assistance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.dial.CallEndActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class PtRefundTest extends AppTestBase {

    /**
     * After a call that cost 10 or more, the call-end screen offers the cash-back: it starts one
     * for the call, whose screen asks for friends' help while it runs; once it has ended with three
     * helpers, Withdraw receives the cash-back.
     */
    @Test
    public void callEndStartsCashBackWithdrawnAfterThreeHelpers() {
        String accountId = Screens.signIn(app);
        Intent end = new Intent(app, CallEndActivity.class)
                .putExtra(CallEndActivity.KEY_CALL_DURATION, 600L)
                .putExtra(CallEndActivity.KEY_CALL_RATE, "1")
                .putExtra(CallEndActivity.KEY_CALL_ID, "call-1")
                .putExtra(CallEndActivity.KEY_MOBILE_NO, "12025550188");
        CallEndActivity callEnd = Robolectric.buildActivity(CallEndActivity.class, end).setup().get();
        View entry = callEnd.findViewById(R.id.scratch_card_img);
        Screens.until(() -> "2".equals(entry.getTag()) && entry.getVisibility() == View.VISIBLE);
        entry.performClick();

        Intent started = Screens.started(callEnd, PtRefundActivity.class);
        PtRefundActivity refund = Robolectric.buildActivity(PtRefundActivity.class, started).setup().get();
        View button = refund.findViewById(R.id.refund_btn);
        assertEquals("2", button.getTag());

        // three friends helped, and the activity's time is over
        JSONObject cashBack = (JSONObject) backend.store().table("cashBackByAccount").get(accountId);
        cashBack.put("currentAssist", 3);
        cashBack.put("deadAt", System.currentTimeMillis() - 1);
        refund.onRefresh();
        Screens.until(() -> "3".equals(refund.findViewById(R.id.refund_btn).getTag()));
        refund.findViewById(R.id.refund_btn).performClick();
        Screens.until(() -> refund.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof CallWonDialogFragment));
        assertEquals("COMPLETE", cashBack.getString("status"));
    }

    /**
     * A call of exactly nine minutes at 1.1 costs 9.9, under the cash-back's 10, so the call-end
     * screen offers the dial scratch card instead.
     */
    @Test
    public void callOfWholeMinutesIsBilledWithoutAnExtraMinute() {
        Screens.signIn(app);
        Intent end = new Intent(app, CallEndActivity.class)
                .putExtra(CallEndActivity.KEY_CALL_DURATION, 540L)
                .putExtra(CallEndActivity.KEY_CALL_RATE, "1.1")
                .putExtra(CallEndActivity.KEY_CALL_ID, "call-2")
                .putExtra(CallEndActivity.KEY_MOBILE_NO, "12025550188");
        CallEndActivity callEnd = Robolectric.buildActivity(CallEndActivity.class, end).setup().get();
        // the scratch card is asked for half a second after the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.until(() -> callEnd.findViewById(R.id.scratch_card_img) != null
                && callEnd.findViewById(R.id.scratch_card_img).getTag() != null);
        assertEquals("1", callEnd.findViewById(R.id.scratch_card_img).getTag());
    }
}
