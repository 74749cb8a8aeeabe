/*
 * Builds the chat input line in code. A vertical layout holds the not-supported notice, hidden at
 * first, above a row with the SMS number label, the extend button, the text field, the count label
 * and the send button. The class only exposes these views and a few setters through
 * IChatPrimaryMenu; callers attach the listeners and set the count and SMS index as input changes.
 */
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.modules.chat.interfaces.IChatPrimaryMenu;

/**
 * The input line: a notice when the number takes no messages, the text field, the count of
 * messages the text makes, the extend-menu button and the send button.
 */
public class EaseChatPrimaryMenu extends LinearLayout implements IChatPrimaryMenu {
    /**
     * Starts GONE; callers reach it through getNotSupportTv to show it.
     */
    private final TextView notSupportTv;
    private final EditText editText;
    private final TextView msgCountTv;
    private final Button extendBtn;
    private final Button sendBtn;
    /**
     * Hidden until setSmsIconRes receives an index of zero or more.
     */
    private final TextView smsTv;

    public EaseChatPrimaryMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
        notSupportTv = new TextView(context);
        notSupportTv.setText(com.pririvan.totalk.R.string.chat_not_support);
        notSupportTv.setVisibility(GONE);
        addView(notSupportTv);
        LinearLayout line = new LinearLayout(context);
        line.setGravity(Gravity.CENTER_VERTICAL);
        smsTv = new TextView(context);
        smsTv.setVisibility(GONE);
        line.addView(smsTv);
        extendBtn = new Button(context);
        extendBtn.setText("+");
        line.addView(extendBtn);
        editText = new EditText(context);
        // Width 0 with weight 1 makes the field take the row width the fixed-size views leave.
        line.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        msgCountTv = new TextView(context);
        line.addView(msgCountTv);
        sendBtn = new Button(context);
        sendBtn.setText(com.pririvan.totalk.R.string.action_send);
        line.addView(sendBtn);
        addView(line);
    }

    @Override
    public void setMenuShowType(EaseInputMenuStyle style) {
        // Only ONLY_TEXT hides the extend button; All, and a null style, show it.
        extendBtn.setVisibility(style == EaseInputMenuStyle.ONLY_TEXT ? GONE : VISIBLE);
    }

    @Override
    public EditText getEditText() {
        return editText;
    }

    @Override
    public TextView getNotSupportTv() {
        return notSupportTv;
    }

    @Override
    public View getSendBtn() {
        return sendBtn;
    }

    @Override
    public void setMsgCountText(String text) {
        msgCountTv.setText(text);
    }

    @Override
    public void setSmsIconRes(int index) {
        // Any negative index hides the label and clears its text. The index is shown as given: 0
        // gives "SIM 0" and 1 gives "SIM 1".
        smsTv.setVisibility(index < 0 ? GONE : VISIBLE);
        smsTv.setText(index < 0 ? "" : "SIM " + index);
    }

    @Override
    public void setSmsOnClickListener(View.OnClickListener listener) {
        smsTv.setOnClickListener(listener);
    }

    /**
     * Package-private, so only code in this package can reach the extend button, which gets no
     * click listener here.
     */
    View getExtendBtn() {
        return extendBtn;
    }
}
