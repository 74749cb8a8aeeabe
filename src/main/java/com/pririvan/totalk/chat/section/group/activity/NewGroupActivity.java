/*
 * Reads the picked member usernames from the starting intent and lets the user type a group name.
 * The title bar's right action asks the chat service to create the group. A success opens the new
 * group's chat and closes this screen; a failure shows the service's message and leaves the screen
 * open for another try.
 */
package com.pririvan.totalk.chat.section.group.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.chat.EMGroupOptions;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.section.base.BaseInitActivity;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.util.ToastUtils;

/**
 * Names a new group of the picked members, creates it and opens its chat.
 */
public class NewGroupActivity extends BaseInitActivity {
    private EaseTitleBar titleBar;
    private EditText groupName;
    /**
     * Set in initIntent from the members extra; null when the starter passed none.
     */
    private String[] members;

    /**
     * Entry point for this screen; the array travels as the members extra that initIntent reads
     * back.
     */
    public static void actionStart(Context context, String[] members) {
        Intent intent = new Intent(context, NewGroupActivity.class);
        intent.putExtra("members", members);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_group;
    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        members = intent.getStringArrayExtra("members");
    }

    @Override
    protected void initView(android.os.Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        titleBar = findViewById(R.id.title_bar);
        groupName = findViewById(R.id.group_name);
        titleBar.setTitle(getString(R.string.creat_group_chat));
        titleBar.setRightTitle(getString(R.string.new_group_create));
    }

    @Override
    protected void initListener() {
        super.initListener();
        titleBar.setOnBackPressListener(view -> onBackPressed());
        titleBar.setOnRightClickListener(view -> createGroup());
    }

    private void createGroup() {
        // Trimmed, so a name made only of spaces counts as empty and is refused with the hint
        // toast.
        String name = groupName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showResId(R.string.new_group_name_hint);
            return;
        }
        EMGroupOptions options = new EMGroupOptions();
        // A private group whose members may invite others.
        options.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite;
        showLoading();
        // The two empty strings go as the description and the reason; the loading view stays up
        // until one of the callbacks dismisses it.
        EMClient.getInstance().groupManager().asyncCreateGroup(name, "", members, "", options, new EMValueCallBack<EMGroup>() {
            @Override
            public void onSuccess(EMGroup group) {
                // The work is posted to the UI thread because it dismisses the loading view and
                // starts an activity.
                runOnUiThread(() -> {
                    dismissLoading();
                    ChatActivity.actionStart(mContext, group.getGroupId(), 2);
                    // finish removes this screen, so going back from the chat does not return to
                    // the naming form.
                    finish();
                });
            }

            @Override
            public void onError(int code, String error) {
                runOnUiThread(() -> {
                    dismissLoading();
                    ToastUtils.showShort(error);
                });
            }
        });
    }
}
