package com.pririvan.totalk.vo;

/**
 * The backend's reply to fetchMobToken: the token the ad server accepts for this account.
 */
public class MobTokenVo {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
