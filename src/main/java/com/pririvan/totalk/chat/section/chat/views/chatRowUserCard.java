/*
 * Renders a chat row for a user-card message. It inflates the sent or received layout according to
 * showSenderType, binds the name, id and avatar views, and fills them from the custom message
 * body's params.
 */
package com.pririvan.totalk.chat.section.chat.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pririvan.totalk.R;
import com.hyphenate.chat.EMCustomMessageBody;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

import java.util.Map;

public class chatRowUserCard extends EaseChatRow {

    private TextView nickNameView, userIdView;
    private ImageView headImageView;

    public chatRowUserCard(Context context, boolean isSender) {
        super(context, isSender);
    }

    @Override
    protected void onFindViewById() {
        nickNameView = (TextView) findViewById(R.id.user_nick_name);
        userIdView = (TextView) findViewById(R.id.user_id);
        headImageView = (ImageView) findViewById(R.id.head_Image_view);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(showSenderType ? R.layout.ease_row_sent_user_card : R.layout.ease_row_received_user_card, this);
    }

    @Override
    protected void onSetUpView() {
        // Assumes the body is an EMCustomMessageBody with "uid", "nickname" and "avatar" params.
        // Glide shows em_login_logo while the avatar loads and when loading fails.
        Map<String, String> items = ((EMCustomMessageBody) message.getBody()).getParams();
        String uid = items.get("uid");
        userIdView.setText(uid);
        String nickname = items.get("nickname");
        nickNameView.setText(nickname);
        String head = items.get("avatar");
        Glide.with(getContext())
            .load(head)
            .placeholder(R.mipmap.em_login_logo)
            .error(R.mipmap.em_login_logo)
            .into(headImageView);
    }
}
