/*
 * Lists the user's phone numbers from AppConfig, one inflated row per number, and lets the user
 * choose a default number in edit mode. onCreate loads the list once into mDates, and setView
 * rebuilds every row from that list. The default checkbox and the edit menu item change shared
 * state (the default flags in mDates and sIsEdit) and then call setView again. New default choices
 * stay in memory until edit mode is switched off, which writes the whole list back to AppConfig.
 */
package com.pririvan.totalk.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.ToastUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;

import java.util.List;

public class MyPhoneNumberActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mNumberLayout;
    /**
     * Edit-mode flag flipped by the action_edit menu item; setView reads it to show or hide each
     * row's edit layout and bottom line.
     */
    private boolean sIsEdit = false;
    /**
     * Shared with every checkbox listener, which changes the default flags of these same objects
     * in place; the whole list is saved back when edit mode ends.
     */
    private List<MyPhoneNumberVO> mDates;

    private void initView() {
        mNumberLayout = findViewById(R.id.phone_number_layout);
        TextView descTV = findViewById(R.id.desc_tv);
        // Only the "@totalk" part of the description is clickable; a tap opens a chat when the
        // chat client is connected and otherwise just shows a toast.
        AppUtils.setClickableText(getString(R.string.second_number_desc2), "@totalk", descTV, view1 -> {
            if (EMClient.getInstance().isConnected()) {
                AppUtils.startChatWithHi(this, "tk00000000sample");
            } else {//If hyphenate is disconnected, can't send message
                ToastUtils.showResId(R.string.discounted);
            }
        });
    }

    private void setView() {
        // Rows are rebuilt from scratch on every call, so old rows must be removed first or each
        // checkbox tap or edit toggle would add a second copy; a null list leaves the layout
        // empty.
        mNumberLayout.removeAllViews();
        if (mDates == null) {
            return;
        }
        for (MyPhoneNumberVO item : mDates) {
            final View view = View.inflate(this, R.layout.my_phone_number_item, null);
            TextView textView = view.findViewById(R.id.number_tv);
            TextView defaultTV = view.findViewById(R.id.default_tv);
            TextView myNumberEndTimeTV = view.findViewById(R.id.my_number_end_time);
            View editLayout = view.findViewById(R.id.edit_layout);
            View bottomLine = view.findViewById(R.id.bottom_line);
            ImageView smsIconImg = view.findViewById(R.id.sms_icon);
            CheckBox checkBox = view.findViewById(R.id.checkbox);

            // Left-to-right direction keeps a number's leading "+" and digits in order even in
            // right-to-left locales.
            textView.setTextDirection(View.TEXT_DIRECTION_LTR);
            textView.setText(item.getNumber());
            if (item.isDefault()) {
                defaultTV.setVisibility(View.VISIBLE);
            } else {
                defaultTV.setVisibility(View.GONE);
            }

            // Expiry shows only for non-local numbers with a non-empty expire value, which is read
            // as seconds and scaled to milliseconds, e.g. "86400" becomes 86400000 ms, formatted
            // as yyyy-MM-dd.
            if (!item.isLocal() && !TextUtils.isEmpty(item.getExpire())) {
                myNumberEndTimeTV.setVisibility(View.VISIBLE);
                String expire = DateUtil.formatTimeMillis("yyyy-MM-dd", Long.parseLong(item.getExpire()) * 1000);
                myNumberEndTimeTV.setText(String.format(getString(R.string.my_vip_end_time), expire));
            } else {
                myNumberEndTimeTV.setVisibility(View.GONE);
            }

            // The checked state is set before the listener is attached, so this initial value does
            // not trigger the listener.
            checkBox.setChecked(item.isDefault());
            if (sIsEdit) {
                editLayout.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.VISIBLE);
            } else {
                editLayout.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
            }

            //Show my phone icon
            EaseUserUtils.setMyPhoneNumberIcon(smsIconImg, item.getIndex());

            // Acts like a radio button. Unchecking the current default is undone by checking it
            // again, and that second event returns early because the item is still default.
            // Checking another row makes default every entry whose number equals this one and
            // clears the rest, then redraws.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (item.isDefault()) {//Click checked phone number
                    if (!isChecked) {
                        buttonView.setChecked(true);
                    }
                    return;
                }
                for (MyPhoneNumberVO data : mDates) {
                    data.setDefault(TextUtils.equals(data.getNumber(), item.getNumber()));
                }
                // A full redraw is needed so the old default row's checkbox and "default" label
                // update as well.
                setView();
            });
            mNumberLayout.addView(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);
        initView();

        // May be null; setView then shows no rows.
        mDates = AppConfig.getInstance().getMyPhoneNumbers();
        setView();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_phone_number_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            // Entering edit mode only reveals the controls; the list is persisted when edit mode
            // is left.
            sIsEdit = !sIsEdit;
            if (sIsEdit) {
                item.setTitle(R.string.done);
            } else {
                // Saves the in-memory default choices made while editing.
                AppConfig.getInstance().setMyPhoneNumbers(mDates);
                item.setTitle(R.string.action_edit);
            }
            // Redraw so every row shows or hides its edit controls to match the new mode.
            setView();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
