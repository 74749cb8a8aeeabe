package com.pririvan.totalk.chat.section.chat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.model.EaseChatPresenter;
import com.hyphenate.easeui.modules.chat.EaseChatLayout;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.provider.EaseSettingsProvider;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.vo.EditMsgVO;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.CallState;

import org.json.JSONObject;

import java.util.List;

/**
 * Handles what the chat service delivers to the logged-in user: new messages (the lists are told,
 * and a notification shows when the settings allow), recalls, and the chat-room call commands:
 * an invitation is acknowledged to the inviter and rings the group call; an acknowledgement stops
 * the inviter's wait for it (ChatRoomActivity); an edit gives the edited message its new text.
 */
public class ChatPresenter extends EaseChatPresenter {

    /** The command acknowledging a chat-room call invitation; it carries the invitation's MSG_ID. */
    public static final String ACTION_CHAT_ROOM_ACK = "message_ack_chat_room";

    private static final ChatPresenter INSTANCE = new ChatPresenter();

    public static ChatPresenter getInstance() {
        return INSTANCE;
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        LiveDataBus.getInstance().with("message_change").postValue(EaseEvent.create("message_receive", EaseEvent.TYPE.MESSAGE));
        EaseSettingsProvider settings = EaseIM.getInstance().getSettingsProvider();
        for (EMMessage message : messages) {
            if (EaseIM.getInstance().getNotifier() != null && (settings == null || settings.isMsgNotifyAllowed(message))) {
                EaseIM.getInstance().getNotifier().notify(EaseCommonUtils.getMessageDigest(message, context));
            }
        }
    }

    @Override
    public void onMessageRecalled(List<EMMessage> messages) {
        for (EMMessage message : messages) {
            EaseChatLayout.saveRecallNotice(message, context.getString(R.string.msg_recall_by_user,
                    DatabaseManager.getInstance(context).getUserNickname(message.getFrom())));
        }
        LiveDataBus.getInstance().with("message_change").postValue(EaseEvent.create("message_recall", EaseEvent.TYPE.MESSAGE));
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
        for (EMMessage message : messages) {
            String action = ((EMCmdMessageBody) message.getBody()).action();
            AppLog.debug("ChatPresenter, cmd: " + action + " from " + message.getFrom());
            if ("chatRoom_incomingCall".equals(action)) {
                acknowledge(message);
                ringChatRoomCall(message);
            } else if (ACTION_CHAT_ROOM_ACK.equals(action)) {
                LiveDataBus.getInstance().with(ACTION_CHAT_ROOM_ACK).postValue(EaseEvent.create(ACTION_CHAT_ROOM_ACK,
                        EaseEvent.TYPE.CHAT_ROOM, String.valueOf(message.getIntAttribute(EaseIM.MSG_ID, -1))));
            } else if (EaseChatLayout.ACTION_EDIT_MESSAGE.equals(action)) {
                applyEdit(message);
            } else if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                LiveDataBus.getInstance().with("group_change").postValue(EaseEvent.create(action, EaseEvent.TYPE.GROUP,
                        message.getTo()));
            } else {
                LiveDataBus.getInstance().with("message_change").postValue(EaseEvent.create(action, EaseEvent.TYPE.MESSAGE));
            }
        }
    }

    /** The sender changed the text of a message: this user's copy takes the new text. */
    private void applyEdit(EMMessage command) {
        EditMsgVO edit = JSON.parseObject(command.getStringAttribute("message_ext_data", "{}"), EditMsgVO.class);
        EMMessage message = edit == null ? null : EMClient.getInstance().chatManager().getMessage(edit.getMsgId());
        if (message != null && edit.getNewString() != null && TextUtils.equals(message.getFrom(), command.getFrom())) {
            EaseChatLayout.setText(message, edit.getNewString());
            EMClient.getInstance().chatManager().updateMessage(message);
            LiveDataBus.getInstance().with("message_change").postValue(EaseEvent.create(EaseChatLayout.ACTION_EDIT_MESSAGE, EaseEvent.TYPE.MESSAGE));
        }
    }

    private void acknowledge(EMMessage invitation) {
        EMMessage ack = EMMessage.createSendMessage(EMMessage.Type.CMD);
        ack.setBody(new EMCmdMessageBody(ACTION_CHAT_ROOM_ACK));
        ack.setTo(invitation.getFrom());
        ack.setAttribute(EaseIM.MSG_ID, invitation.getIntAttribute(EaseIM.MSG_ID, -1));
        EMClient.getInstance().chatManager().sendMessage(ack);
    }

    /** Rings the group call the invitation is for, named after the inviter. */
    private void ringChatRoomCall(EMMessage invitation) {
        String number = invitation.getStringAttribute(EaseIM.MSG_ROOM_NUMBER, "");
        String name = invitation.getFrom();
        try {
            JSONObject user = new JSONObject(invitation.getStringAttribute(EaseIM.MSG_USER_TAG, "{}"));
            if (!TextUtils.isEmpty(user.optString(EaseIM.MSG_USER_NICK_NAME))) {
                name = user.optString(EaseIM.MSG_USER_NICK_NAME);
            }
        } catch (Exception e) {
            AppLog.debug("ChatPresenter, user tag: " + e);
        }
        if (!TextUtils.isEmpty(number) && context != null) {
            // the in-call screen's incoming room call, with answer (dials the room) and reject
            ChatRoomInCallActivity.startInCallActivity(context, invitation.getFrom(), number, name, CallState.ROOM_INCOMING, true);
        }
    }
}
