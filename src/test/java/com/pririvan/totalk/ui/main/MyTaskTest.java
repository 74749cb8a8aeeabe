/*
 * Seeds the account's task record with one claimable reward and a zero total, opens the points
 * tab, claims the reward and checks both the screen and the record. The record is read back from
 * the same object the test stored, after the claim has emptied its claimable list.
 */
package com.pririvan.totalk.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.view.AdDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyTaskTest extends AppTestBase {

    /**
     * The points tab shows the account's tasks; a reward waiting to be received is claimed from
     * its button, the prize dialog shows and the total grows; the task then goes back in progress.
     */
    @Test
    public void waitingRewardIsClaimedOnce() {
        // The returned account id is the key of the task record below.
        String accountId = Screens.signIn(app);
        JSONObject state = new JSONObject();
        state.put("totalRewardPT", 0);
        state.put("rewardAdTimes", 3);
        // reward_3 is the id the claim button's tag is expected to carry.
        state.put("claimable", JSONArray.parseArray("[\"reward_3\"]"));
        backend.store().table("task").put(accountId, state);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        main.findViewById(R.id.tab_main_free_pt).performClick();
        // Task data arrives asynchronously, so the test waits for both the layout and the tag
        // before tapping.
        Screens.until(() -> main.findViewById(R.id.reward_task_layout) != null
                && "reward_3".equals(claimButton(main).getTag()));
        claimButton(main).performClick();

        Screens.until(() -> Screens.fragment(main.getSupportFragmentManager(), AdDialogFragment.class) != null);
        // The total starts at 0, so 10PT shows the single claimed reward was added once.
        Screens.until(() -> "10PT".contentEquals(((TextView) main.findViewById(R.id.pt_get_tv)).getText()));
        // A cleared tag leaves nothing for the button to claim again.
        assertNull(claimButton(main).getTag());
        assertEquals(0, state.getJSONArray("claimable").size());
    }


    /**
     * Finds the button inside the reward task layout; it is null until that layout exists.
     */
    private static Button claimButton(MainActivity main) {
        return main.findViewById(R.id.reward_task_layout).findViewById(R.id.go_btn);
    }
}
