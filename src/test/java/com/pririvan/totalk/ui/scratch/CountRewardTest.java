/*
 * Checks the scratch-card count screen. The test sets the account's scratch count in the backend's
 * "scratchTimes" table. It opens ScratchProductsActivity straight on CountRewardFragment through
 * the "toCountReward" extra, and checks that sharing stays locked below five. It then raises the
 * count, calls onRefresh to re-read it, taps share and waits for the clipboard to carry the share
 * id the backend stored for the account.
 */
package com.pririvan.totalk.ui.scratch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CountRewardTest extends AppTestBase {

    /**
     * The scratch-card count screen shows the account's scratched cards against the draw's
     * threshold; sharing unlocks from five scratched cards and copies the account's share text.
     */
    @Test
    public void shareUnlocksAtThresholdAndCopiesShareText() {
        // The returned account id keys every backend table this test touches.
        String accountId = Screens.signIn(app);
        Map<String, Object> scratchTimes = backend.store().table("scratchTimes");
        // Three scratched cards is below the threshold of five, so share must start disabled.
        scratchTimes.put(accountId, 3);
        ScratchProductsActivity products = Robolectric.buildActivity(ScratchProductsActivity.class,
                new Intent(app, ScratchProductsActivity.class).putExtra("toCountReward", true)).setup().get();
        Screens.until(() -> Screens.fragment(products.getSupportFragmentManager(), CountRewardFragment.class) != null);
        CountRewardFragment counts = Screens.fragment(products.getSupportFragmentManager(), CountRewardFragment.class);
        TextView highest = counts.getView().findViewById(R.id.highest_score_ctv);
        Button share = counts.getView().findViewById(R.id.share_get_count_btn);
        // The count text filling in shows the backend reply has been applied, so the button state
        // checked next is the loaded one.
        Screens.until(() -> highest.getText().length() > 0);
        assertFalse(share.isEnabled());
        // The button text names the threshold it is waiting for.
        assertTrue(share.getText().toString().contains("5"));

        scratchTimes.put(accountId, 5);
        // Raising the stored count alone changes nothing on screen; onRefresh makes the fragment
        // request it again.
        counts.onRefresh();
        Screens.until(share::isEnabled);
        share.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // the share id is made by the request that the tap sends
        Map<String, Object> shares = backend.store().table("scratchShare");
        // The clipboard text must contain the backend's share id between "#" marks: a share id of
        // 42 would appear as "#42#".
        Screens.until(() -> shares.get(accountId) != null && clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("#" + shares.get(accountId) + "#"));
    }
}
