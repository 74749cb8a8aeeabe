package com.hyphenate.chat;

import java.util.Map;

/**
 * Stand-in for the Hyphenate chat SDK's EMUserInfo: a user's attributes as the stand-in chat
 * service holds them.
 */
public class EMUserInfo {

    public enum EMUserInfoType {
        NICKNAME, AVATAR_URL, EMAIL, PHONE, BIRTH, GENDER, SIGN, EXT
    }

    private final String userId;
    private final Map<EMUserInfoType, String> values;

    EMUserInfo(String userId, Map<EMUserInfoType, String> values) {
        this.userId = userId;
        this.values = values;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return values.get(EMUserInfoType.NICKNAME);
    }

    public String getAvatarUrl() {
        return values.get(EMUserInfoType.AVATAR_URL);
    }

    public String getEmail() {
        return values.get(EMUserInfoType.EMAIL);
    }

    public String getSignature() {
        return values.get(EMUserInfoType.SIGN);
    }

    public String getPhoneNumber() {
        return values.get(EMUserInfoType.PHONE);
    }

    public String getBirth() {
        return values.get(EMUserInfoType.BIRTH);
    }

    /** The gender attribute as a number; 0 when unset or not a number. */
    public int getGender() {
        try {
            return Integer.parseInt(values.get(EMUserInfoType.GENDER));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getExt() {
        return values.get(EMUserInfoType.EXT);
    }
}
