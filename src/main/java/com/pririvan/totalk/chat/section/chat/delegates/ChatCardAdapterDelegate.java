/*
 * Claims every custom-type message for the user-card row and gives its bubble a click target built
 * from the card's params. On a click the holder reads uid from the params and stops on an empty
 * uid or the signed-in user's own. Otherwise it prefers the locally stored user over the card's
 * nickname and avatar.
 */
package com.pririvan.totalk.chat.section.chat.delegates;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMCustomMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.section.chat.views.chatRowUserCard;
import com.pririvan.totalk.chat.section.contact.activity.ContactDetailActivity;

import java.util.Map;

/**
 * User cards (custom messages with uid, nickname and avatar). A click opens the carded person's
 * detail (a contact as stored, anyone else as the card shows them), none for one's own card.
 */
public class ChatCardAdapterDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {

    @Override
    public boolean isForViewType(EMMessage item, int position) {
        // Any custom message matches, whatever its params hold, so each custom message in the list
        // is drawn as a card.
        return item.getType() == EMMessage.Type.CUSTOM;
    }

    @Override
    protected EaseChatRowViewHolder createViewHolder(View view, MessageListItemClickListener itemClickListener) {
        return new EaseChatRowViewHolder(view, itemClickListener) {
            @Override
            protected Intent getBubbleIntent(EMMessage message) {
                Map<String, String> card = ((EMCustomMessageBody) message.getBody()).getParams();
                String uid = card.get("uid");
                // Returning null gives the bubble no intent to open; a card without a uid, or one
                // that carries the signed-in user, lands here.
                if (TextUtils.isEmpty(uid) || TextUtils.equals(uid, ChatManager.getInstance().getCurrentUser())) {
                    return null;
                }
                // A stored user is used as it is, so its saved nickname and avatar win over
                // whatever the card carried.
                EaseUser user = ChatManager.getInstance().getUser(uid);
                // Not stored locally, so the user is built from the card alone; a key missing from
                // the params leaves that field null.
                if (user == null) {
                    user = new EaseUser(uid);
                    user.setNickname(card.get("nickname"));
                    user.setAvatar(card.get("avatar"));
                }
                return new Intent(getContext(), ContactDetailActivity.class).putExtra("user", user);
            }
        };
    }

    @Override
    protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
        return new chatRowUserCard(parent.getContext(), isSender);
    }
}
