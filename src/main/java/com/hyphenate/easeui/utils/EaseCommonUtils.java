package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.beltanex.base.TurkeyMagic;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The kit's message helpers: the readable text of a message (decoding the app's encoded text), a
 * one-line digest, the chat type of a conversation, and users' index letters and screen sizes.
 */
public class EaseCommonUtils {

    /** Chat types of the chat screen (ChatActivity). */
    public static final int CHAT_TYPE_SINGLE = 1;
    public static final int CHAT_TYPE_GROUP = 2;
    public static final int CHAT_TYPE_CHAT_ROOM = 3;
    public static final int CHAT_TYPE_SMS = 4;
    public static final int CHAT_TYPE_OPEN_AI = 5;

    /** The conversation id of the OpenAI chat. */
    public static final String OPEN_AI_CONVERSATION = "openai";

    /**
     * The text of a text message. A message sent with the "encoded" attribute holds its text in
     * Base64, ciphered with the sender's IM name (AppUtils.startChatInternal); it is taken back
     * here. Other messages give their text as it is.
     */
    public static String decodeMsg(Context context, EMMessage message) {
        if (message == null || !(message.getBody() instanceof EMTextMessageBody)) {
            return "";
        }
        String text = ((EMTextMessageBody) message.getBody()).getMessage();
        if (text == null || !message.getBooleanAttribute("encoded", false)) {
            return text;
        }
        try {
            String base64 = TurkeyMagic.func0x02(text, message.getFrom());
            return new String(Base64.decode(base64), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** One line for a message in lists: the text, or the kind of message. */
    public static String getMessageDigest(EMMessage message, Context context) {
        switch (message.getType()) {
            case TXT:
                return decodeMsg(context, message);
            case IMAGE:
                return context.getString(R.string.ease_digest_picture);
            case VOICE:
                return context.getString(R.string.ease_digest_voice);
            case VIDEO:
                return context.getString(R.string.ease_digest_video);
            case FILE:
                return context.getString(R.string.ease_digest_file);
            case CUSTOM:
                return context.getString(R.string.ease_digest_card);
            default:
                return "";
        }
    }

    /** The chat screen's type for a conversation: group, OpenAI, SMS (kept on it) or single. */
    public static int getChatType(EMConversation conversation) {
        if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
            return CHAT_TYPE_GROUP;
        }
        if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
            return CHAT_TYPE_CHAT_ROOM;
        }
        if (OPEN_AI_CONVERSATION.equals(conversation.conversationId())) {
            return CHAT_TYPE_OPEN_AI;
        }
        if (EaseUserUtils.isConversationSMS(conversation)) {
            return CHAT_TYPE_SMS;
        }
        return CHAT_TYPE_SINGLE;
    }

    /** The index letter of a user: the first letter of the shown name, "#" when not A to Z. */
    public static void setUserInitialLetter(EaseUser user) {
        String name = !TextUtils.isEmpty(user.getNickname()) ? user.getNickname() : user.getUsername();
        String letter = "#";
        if (!TextUtils.isEmpty(name)) {
            String first = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (first.charAt(0) >= 'A' && first.charAt(0) <= 'Z') {
                letter = first;
            }
        }
        user.setInitialLetter(letter);
    }

    /** {width, height, density, densityDpi} of the screen. */
    public static float[] getScreenInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new float[]{metrics.widthPixels, metrics.heightPixels, metrics.density, metrics.densityDpi};
    }
}
