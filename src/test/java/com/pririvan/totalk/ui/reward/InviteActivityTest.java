/*
 * Checks the invitation flow across two accounts in one test. The local signIn switches accounts
 * by rewriting the account id in preferences. The inviter's code is read from its invite screen,
 * and the friend submits it through InviteFriendActivity. The checks are the local invited flag
 * and the backend's "inviter" table. The inviter is then signed in again and opens the invitation
 * rewards list, which must hold one expanded group with a "+1 DCT" child.
 */
package com.pririvan.totalk.ui.reward;

import static com.pririvan.totalk.testing.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Invitations: one account's invitation code, submitted by a friend on the invite screen, marks the
 * friend as invited and rewards the inviter, whose invitation rewards list shows it.
 */
public class InviteActivityTest extends AppTestBase {

    @Test
    public void friendSubmitsTheCodeAndTheInviterSeesTheReward() {
        signIn("inviter-1");
        InviteActivity inviter = Robolectric.buildActivity(InviteActivity.class, new Intent(app, InviteActivity.class)).setup().get();
        TextView codeView = inviter.findViewById(R.id.qr_code_tv);
        // The code shown to the inviter is captured as the friend's input.
        String code = until(() -> codeView.getText().length() > 0 ? codeView.getText().toString() : null);

        signIn("friend-1");
        InviteActivity friend = Robolectric.buildActivity(InviteActivity.class, new Intent(app, InviteActivity.class)).setup().get();
        friend.findViewById(R.id.hv_my_invite).performClick();
        InviteFriendActivity submit = Robolectric.buildActivity(InviteFriendActivity.class,
                Screens.started(friend, InviteFriendActivity.class)).setup().get();
        // mAddressEt is read as a field of the activity instead of being looked up by view id.
        submit.mAddressEt.setText(code);
        submit.findViewById(R.id.btn_ok).performClick();
        // The submit screen finishes only after the submission succeeds, so its finishing state
        // marks the end of the request.
        until(() -> submit.isFinishing() ? true : null);
        // The friend's config now records "Y" for having been invited.
        assertEquals("Y", AppConfig.getInstance().getIsBeenInvited());
        // The backend maps the friend's account to the inviter's code.
        assertEquals(code, backend.store().table("inviter").get("friend-1"));

        signIn("inviter-1");
        MyRewardActivity rewards = Robolectric.buildActivity(MyRewardActivity.class, new Intent(app, MyRewardActivity.class)).setup().get();
        rewards.findViewById(R.id.hv_invite_reward).performClick();
        Intent list = Screens.started(rewards, RewardListActivity.class);
        // The rewards list is opened with the invite action, which selects the invitation rewards.
        assertEquals(MyRewardActivity.mActionInvite, list.getAction());
        RewardListActivity screen = Robolectric.buildActivity(RewardListActivity.class, list).setup().get();
        ExpandableListView listView = screen.findViewById(R.id.expandableListView);
        until(() -> listView.getExpandableListAdapter().getGroupCount() == 1 ? true : null);
        // A FrameLayout serves as parent, so the child row can be inflated without laying out the
        // ExpandableListView.
        View row = listView.getExpandableListAdapter().getChildView(0, 0, true, null, new FrameLayout(screen));
        assertEquals("+1 DCT", row.<TextView>findViewById(R.id.dct_amount_tv).getText().toString());
        // The one group is expanded on load, so its reward row is already shown.
        assertTrue(listView.isGroupExpanded(0));
    }

    /**
     * Only the preference is changed, so the next screen built reads the new account id.
     */
    private void signIn(String accountId) {
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("account_id_v2", accountId).commit();
    }
}
