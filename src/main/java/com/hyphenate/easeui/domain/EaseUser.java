/*
 * Holds one chat user's profile and list state as plain fields with getters and setters, and is
 * serializable. parseUserInfo builds users from the chat service's profile map, copying nickname,
 * avatar, email, signature, phone, birth, gender and ext, and stamps each user with the fetch
 * time. The other fields, such as the friend flag, log state and display phone, keep their
 * defaults until the app sets them.
 */
package com.hyphenate.easeui.domain;

import androidx.annotation.NonNull;
import androidx.room.Ignore;

import com.hyphenate.chat.EMUserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A chat user as the app shows and stores it (the Room entity UserEntity extends it): names,
 * avatar, contact state (contact 1 = blocked), friend flag and the profile kept in IM attributes.
 */
public class EaseUser implements Serializable {

    @NonNull
    private String username = "";
    private String nickname;
    private String initialLetter;
    private String avatar;
    private int contact;
    private String email;
    private String phone;
    /**
     * Kept apart from phone; parseUserInfo fills only phone and leaves this null.
     */
    private String displayPhone;
    private int gender;
    private String sign;
    private String birth;
    private String ext;
    private int isFriend;
    private long publishTime;
    private int logState;
    private long lastLoginTime;
    /** The row kind a list shows the user as (not stored). */
    @Ignore
    public int type;
    /** The chat id a search found the user by, and the text searched (not stored). */
    @Ignore
    public String chartId;
    @Ignore
    public String searchData;
    /** When this user's profile was last fetched from the chat service. */
    private long lastModifyTimestamp;

    public EaseUser() {
    }

    public EaseUser(@NonNull String username) {
        this.username = username;
    }

    /** Users from the chat service's profiles, the attributes as they are stored there. */
    public static List<EaseUser> parseUserInfo(Map<String, EMUserInfo> userInfos) {
        List<EaseUser> users = new ArrayList<>();
        if (userInfos == null) {
            return users;
        }
        // Only the values are read: each profile's own user id becomes the username, and the map
        // keys are ignored. The list follows the map's iteration order.
        for (EMUserInfo info : userInfos.values()) {
            EaseUser user = new EaseUser(info.getUserId());
            user.setNickname(info.getNickname());
            user.setAvatar(info.getAvatarUrl());
            user.setEmail(info.getEmail());
            user.setSign(info.getSignature());
            user.setPhone(info.getPhoneNumber());
            user.setBirth(info.getBirth());
            user.setGender(info.getGender());
            user.setExt(info.getExt());
            // The clock is read once per user as it is built, so users from one call can differ by
            // a few milliseconds.
            user.setLastModifyTimestamp(System.currentTimeMillis());
            users.add(user);
        }
        return users;
    }

    @NonNull
    public String getUsername() {
        return username;
    }

    public void setUsername(@NonNull String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getInitialLetter() {
        return initialLetter;
    }

    public void setInitialLetter(String initialLetter) {
        this.initialLetter = initialLetter;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getContact() {
        return contact;
    }

    public void setContact(int contact) {
        this.contact = contact;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDisplayPhone() {
        return displayPhone;
    }

    public void setDisplayPhone(String displayPhone) {
        this.displayPhone = displayPhone;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public int getLogState() {
        return logState;
    }

    public void setLogState(int logState) {
        this.logState = logState;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public long getLastModifyTimestamp() {
        return lastModifyTimestamp;
    }

    public void setLastModifyTimestamp(long lastModifyTimestamp) {
        this.lastModifyTimestamp = lastModifyTimestamp;
    }

    @Override
    public String toString() {
        // Prints only username, nickname, contact and isFriend; the other profile fields are left
        // out.
        return "EaseUser{username='" + username + "', nickname='" + nickname + "', contact=" + contact
                + ", isFriend=" + isFriend + "}";
    }
}
