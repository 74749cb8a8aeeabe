/*
 * Menu of reward categories in which each of four rows opens a detail screen. Three rows open
 * RewardListActivity with an action string, which that screen reads to pick its title, query
 * endpoint and row layout. The fourth row opens ChatRoomRewardActivity with no action.
 */
package com.pririvan.totalk.ui.reward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.me.ChatRoomRewardActivity;
import com.safedk.android.utils.Logger;

public class MyRewardActivity extends BaseActivity implements View.OnClickListener {
    /**
     * RewardListActivity compares these strings by value, so changing one here changes which title
     * and endpoint that screen chooses.
     */
    public static String mActionShare = "ACTION_SHARE";
    public static String mActionActive = "ACTION_ACTIVE";
    public static String mActionInvite = "ACTION_INVITE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_reward);
        findViewById(R.id.hv_shared_reward).setOnClickListener(this);
        findViewById(R.id.hv_active_reward).setOnClickListener(this);
        findViewById(R.id.hv_invite_reward).setOnClickListener(this);
        findViewById(R.id.hv_room_reward).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Built before the switch so the three list rows only need to set an action on it.
        Intent intent = new Intent(this, RewardListActivity.class);
        switch (v.getId()) {
            case R.id.hv_shared_reward:
                intent.setAction(mActionShare);
                break;
            case R.id.hv_active_reward:
                intent.setAction(mActionActive);
                break;
            case R.id.hv_invite_reward:
                intent.setAction(mActionInvite);
                break;
            case R.id.hv_room_reward:
                // Replaces the intent entirely, so this row carries no action string.
                intent = new Intent(this, ChatRoomRewardActivity.class);
                break;
        }
        startActivitySafely(this, intent);
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        // Logs a fixed marker message before every start, then skips only a null intent.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
