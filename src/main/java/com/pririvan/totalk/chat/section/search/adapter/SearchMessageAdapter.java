/*
 * Builds the rows of a chat-message search result list. Each row gets the sender's nickname as its
 * name and as a letter avatar, the message time, and a failure marker for outgoing messages that
 * failed. It also shows a text digest of the message with the search keyword highlighted. The
 * highlighting is posted to the message view so it runs after the row has a width to ellipsize
 * against, and it reads the keyword at that moment.
 */
package com.pririvan.totalk.chat.section.search.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.adapter.EaseBaseRecyclerViewAdapter;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseDateUtils;
import com.hyphenate.easeui.utils.EaseEditTextUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.widget.CircleTextImageView;
import com.hyphenate.easeui.widget.EaseImageView;

import java.util.Date;

/**
 * 搜索消息设配器
 */
public class SearchMessageAdapter extends EaseBaseRecyclerViewAdapter<EMMessage> {
    /**
     * Search term shared by every bound row. It is read when the posted highlight task runs, not
     * when setData is called, so setKeyword should happen before rows are bound.
     */
    private String keyword;

    @Override
    public ViewHolder getViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.demo_item_row_chat_history, parent, false);
        return new SearchViewHolder(view);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    private class SearchViewHolder extends ViewHolder<EMMessage> {
        private CircleTextImageView textAvatarView;
        private EaseImageView avatarView;
        private TextView nameView;
        private TextView timeView;
        private ImageView stateView;
        private TextView mentionedView;
        private TextView messageView;

        public SearchViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView(View itemView) {
            textAvatarView = (CircleTextImageView) findViewById(R.id.text_avatar);
            avatarView = (EaseImageView) findViewById(R.id.avatar);
            nameView = (TextView) findViewById(R.id.name);
            timeView = (TextView) findViewById(R.id.time);
            stateView = (ImageView) findViewById(R.id.msg_state);
            mentionedView = (TextView) findViewById(R.id.mentioned);
            messageView = (TextView) findViewById(R.id.message);
        }

        @Override
        public void setData(EMMessage item, int position) {
            EMMessage.ChatType chatType = item.getChatType();

            timeView.setText(EaseDateUtils.getTimestampString(mContext, new Date(item.getMsgTime())));

            String name;
            // Each branch looks up the nickname of getFrom, so the shown name is always the
            // sender's, whatever the chat type or direction.
            if (chatType == EMMessage.ChatType.GroupChat || chatType == EMMessage.ChatType.ChatRoom) {
                name = DatabaseManager.getInstance(mContext).getUserNickname(item.getFrom());
            } else {
                if (item.direct() == EMMessage.Direct.SEND) {
                    name = DatabaseManager.getInstance(mContext).getUserNickname(item.getFrom());
                } else {
                    name = DatabaseManager.getInstance(mContext).getUserNickname(item.getFrom());
                }
            }

            // The image avatar is always hidden in favour of the letter avatar built from the
            // nickname.
            avatarView.setVisibility(View.GONE);
            textAvatarView.setVisibility(View.VISIBLE);

            nameView.setText(name);
            textAvatarView.setLetter(name);

            // The marker appears only for messages this user sent whose status is FAIL. Hiding it
            // otherwise also clears it on recycled rows.
            if (item.direct() == EMMessage.Direct.SEND && item.status() == EMMessage.Status.FAIL) {
                stateView.setVisibility(View.VISIBLE);
            } else {
                stateView.setVisibility(View.GONE);
            }

            // The smiley-converted text is flattened with toString, so any spans are dropped and
            // the digest is plain text for ellipsizing and highlighting.
            String digest = EaseSmileUtils.getSmiledText(mContext, EaseCommonUtils.getMessageDigest(item, mContext)).toString();

            // Posting defers the work until the view has been laid out, so getWidth can return the
            // real width of a freshly inflated row instead of zero.
            messageView.post(() -> showHighlightedText(digest));
        }

        private void showHighlightedText(String digest) {
            // The digest is ellipsized around the keyword to fit the view width, then the keyword
            // is highlighted in that shortened text. If highlighting yields null, the full
            // unshortened digest is shown instead.
            String result = EaseEditTextUtils.ellipsizeString(messageView, digest, keyword, messageView.getWidth());
            SpannableStringBuilder builder = EaseEditTextUtils.highLightKeyword(mContext, result, keyword);
            if (builder != null) {
                messageView.setText(builder);
            } else {
                messageView.setText(digest);
            }
        }
    }
}
