package com.pririvan.totalk.vo;

/**
 * The IM profile extras sent to the backend as JSON (ApiHelper.updateChatExt): gender and
 * nickname.
 */
public class ImExtJsonVO {

    private String gender;
    private String nickName;

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
