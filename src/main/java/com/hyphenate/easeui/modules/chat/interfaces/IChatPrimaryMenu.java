package com.hyphenate.easeui.modules.chat.interfaces;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.easeui.modules.chat.EaseInputMenuStyle;

/** The text line of the chat input menu. */
public interface IChatPrimaryMenu {
    void setMenuShowType(EaseInputMenuStyle style);

    EditText getEditText();

    TextView getNotSupportTv();

    View getSendBtn();

    void setMsgCountText(String text);

    /** Shows which of the user's numbers sends the SMS (its index); -1 hides the number button. */
    void setSmsIconRes(int index);

    void setSmsOnClickListener(View.OnClickListener listener);
}
