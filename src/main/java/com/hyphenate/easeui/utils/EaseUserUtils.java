package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.provider.EaseUserProfileProvider;
import com.hyphenate.easeui.ui.Base64;
import com.hyphenate.easeui.vo.ConversationExtFieldVO;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;
import com.hyphenate.easeui.widget.CircleTextImageView;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The kit's user helpers: avatars, the account's own phone-number icons, the chat-room number of a
 * group, the extra fields kept on a conversation, and the "encode:" text form of IM attributes.
 */
public class EaseUserUtils {

    /** Marks an attribute value held in Base64 (setBase4Str); getBase4Str takes it back. */
    private static final String ENCODED_PREFIX = "encode:";

    public static EaseUser getUserInfo(String username) {
        EaseUserProfileProvider provider = EaseIM.getInstance().getUserProvider();
        return provider == null ? null : provider.getUser(username);
    }

    /** The text as "encode:" + Base64 of its UTF-8 bytes; empty text stays as it is. */
    public static String setBase4Str(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return ENCODED_PREFIX + Base64.encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Takes an "encode:" value back to its text; any other value is returned as it is. */
    public static String getBase4Str(String text) {
        if (text == null || !text.startsWith(ENCODED_PREFIX)) {
            return text;
        }
        try {
            return new String(Base64.decode(text.substring(ENCODED_PREFIX.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * A phone number as read from the IM attributes, where the "+" is stored percent-encoded
     * ("%2B", PhoneNumberUpdater), in its plain form.
     */
    public static String encodeNumber(String number) {
        return number == null ? null : number.replace("%2B", "+");
    }

    /** The chat-room call number of a group: its name holds the number in Base64. */
    public static String getGroupChatRoomNumber(EMGroup group) {
        if (group == null || TextUtils.isEmpty(group.getGroupName())) {
            return "";
        }
        try {
            return new String(Base64.decode(group.getGroupName()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return group.getGroupName();
        }
    }

    /** Shows the first letter of the name on a round avatar. */
    public static void showUserAvatar(Context context, String name, CircleTextImageView avatar) {
        if (avatar == null) {
            return;
        }
        avatar.setImageDrawable(null);
        avatar.setLetter(firstLetter(name));
    }

    public static void showUserAvatar(String name, int circleColorRes, int textColorRes, CircleTextImageView avatar) {
        if (avatar == null) {
            return;
        }
        avatar.setCircleColor(ContextCompat.getColor(avatar.getContext(), circleColorRes));
        avatar.setTextColor(ContextCompat.getColor(avatar.getContext(), textColorRes));
        showUserAvatar(avatar.getContext(), name, avatar);
    }

    /** A user's picture when there is one, else the first letter of their name. */
    public static void setUserAvatar(Context context, String username, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        EaseUser user = getUserInfo(username);
        if (user != null && !TextUtils.isEmpty(user.getAvatar())) {
            Glide.with(context).load(user.getAvatar()).error(R.drawable.ease_default_avatar).into(imageView);
            return;
        }
        Glide.with(context).clear(imageView);
        String name = user != null && !TextUtils.isEmpty(user.getNickname()) ? user.getNickname() : username;
        if (imageView instanceof CircleTextImageView) {
            showUserAvatar(context, name, (CircleTextImageView) imageView);
        } else {
            imageView.setImageResource(R.drawable.ease_default_avatar);
        }
    }

    private static String firstLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        return name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
    }

    /** The icon of the account's own number with this index (1 based). */
    public static void setMyPhoneNumberIcon(ImageView imageView, int index) {
        if (imageView == null) {
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.ease_my_number_icon);
        imageView.setImageLevel(index);
    }

    /** The icon of the own number an SMS row went through, or none when it is not one of them. */
    public static void setMyPhoneNumberIcon(ImageView imageView, EMMessage message) {
        if (imageView == null) {
            return;
        }
        String number = message.getStringAttribute(EaseIM.MSG_TO_OR_FROM_NUMBER, "");
        EaseUserProfileProvider provider = EaseIM.getInstance().getUserProvider();
        List<MyPhoneNumberVO> numbers = provider == null ? null : provider.getMyPhoneNumber();
        if (!TextUtils.isEmpty(number) && numbers != null) {
            for (MyPhoneNumberVO vo : numbers) {
                if (TextUtils.equals(encodeNumber(vo.getNumber()), encodeNumber(number))) {
                    setMyPhoneNumberIcon(imageView, vo.getIndex());
                    return;
                }
            }
        }
        imageView.setVisibility(View.GONE);
    }

    private static ConversationExtFieldVO getConversationExt(EMConversation conversation) {
        ConversationExtFieldVO vo = null;
        if (!TextUtils.isEmpty(conversation.getExtField())) {
            try {
                vo = JSON.parseObject(conversation.getExtField(), ConversationExtFieldVO.class);
            } catch (Exception e) {
                vo = null;
            }
        }
        return vo == null ? new ConversationExtFieldVO() : vo;
    }

    /** The country an SMS conversation's peer is in, kept on the conversation. */
    public static String getConversationExtFrom(EMConversation conversation) {
        return getConversationExt(conversation).getFromCountry();
    }

    public static void setConversationFromExtField(EMConversation conversation, String fromCountry) {
        ConversationExtFieldVO vo = getConversationExt(conversation);
        vo.setFromCountry(fromCountry);
        conversation.setExtField(JSON.toJSONString(vo));
    }

    public static void setConversationIsSMS(EMConversation conversation) {
        ConversationExtFieldVO vo = getConversationExt(conversation);
        vo.setSms(true);
        conversation.setExtField(JSON.toJSONString(vo));
    }

    public static boolean isConversationSMS(EMConversation conversation) {
        return getConversationExt(conversation).isSms();
    }

    /** The time the conversation was pinned, empty when it is not. */
    public static String getConversationTopTime(EMConversation conversation) {
        return getConversationExt(conversation).getTopTime();
    }

    public static void setConversationTopTime(EMConversation conversation, String topTime) {
        ConversationExtFieldVO vo = getConversationExt(conversation);
        vo.setTopTime(topTime);
        conversation.setExtField(JSON.toJSONString(vo));
    }
}
