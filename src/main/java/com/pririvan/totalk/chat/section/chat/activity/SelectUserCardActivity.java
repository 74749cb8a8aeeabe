/*
 * Lists every known user except the recipient, showing nicknames or usernames. A tap sends the
 * chosen user's card as a custom message to the recipient and closes the screen.
 */
package com.pririvan.totalk.chat.section.chat.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCustomMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.section.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a contact and sends its card (a custom "userCard" message with uid, nickname and avatar)
 * to the user of the extra "toUser".
 */
public class SelectUserCardActivity extends BaseActivity {
    /**
     * The event name a receiver reads from the custom body to recognise a card.
     */
    public static final String USER_CARD_EVENT = "userCard";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String toUser = getIntent().getStringExtra("toUser");
        // contacts and names are filled together, so one index refers to the same user in both.
        List<EaseUser> contacts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (EaseUser user : ChatManager.getInstance().getUsers().values()) {
            // The recipient is left out so no one is sent their own card.
            if (!user.getUsername().equals(toUser)) {
                contacts.add(user);
                // Users without a nickname are listed, and later sent, by their username.
                names.add(user.getNickname() == null ? user.getUsername() : user.getNickname());
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            EaseUser user = contacts.get(position);
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CUSTOM);
            EMCustomMessageBody body = new EMCustomMessageBody(USER_CARD_EVENT);
            Map<String, String> params = new HashMap<>();
            params.put("uid", user.getUsername());
            // The card carries the name shown in the list, so its nickname is the username when
            // the user has none.
            params.put("nickname", names.get(position));
            // A missing avatar is sent as an empty string so the parameter is always present.
            params.put("avatar", user.getAvatar() == null ? "" : user.getAvatar());
            body.setParams(params);
            message.addBody(body);
            // No chat type is set, so the card goes with the message's default chat type.
            message.setTo(toUser);
            EMClient.getInstance().chatManager().sendMessage(message);
            finish();
        });
        setContentView(listView);
    }
}
