package com.pririvan.totalk.ui.assistance;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.dial.CallEndActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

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
}
