/*
 * Holds account data returned with an access token as thirteen strings: result code and message,
 * access token, account id, openid, mobile and local mobile numbers, district code, email, nick,
 * two password configuration flags and a bind list. Each field has a plain getter and setter.
 * Every value, the flags and the bind list included, stays an unparsed string, so nothing is
 * checked or converted here, and a field that is never set stays null. It contains every field of
 * RegisterVO and adds the token, openid, bind list, result code and result message.
 */
package com.pririvan.totalk.vo;

public class OAuthLoginVO {

    /**
     * There is no toString override, so printing an instance uses Object.toString and shows none
     * of these field values.
     */
    private String accessToken;
    private String accountId;
    private String districtCode;
    private String email;
    private String isConfigPwd;
    private String isConfigTradePwd;
    private String localMobileNo;
    private String mobileNo;
    private String nick;
    private String oauthBindList;
    private String openid;
    /**
     * This class has no success check such as ResultVO.isSuccess, so resultCode is returned
     * exactly as stored.
     */
    private String resultCode;
    private String resultMsg;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public String getEmail() {
        return email;
    }

    public String getIsConfigPwd() {
        return isConfigPwd;
    }

    public String getIsConfigTradePwd() {
        return isConfigTradePwd;
    }

    public String getLocalMobileNo() {
        return localMobileNo;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getNick() {
        return nick;
    }

    public String getOauthBindList() {
        return oauthBindList;
    }

    public String getOpenid() {
        return openid;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIsConfigPwd(String isConfigPwd) {
        this.isConfigPwd = isConfigPwd;
    }

    public void setIsConfigTradePwd(String isConfigTradePwd) {
        this.isConfigTradePwd = isConfigTradePwd;
    }

    public void setLocalMobileNo(String localMobileNo) {
        this.localMobileNo = localMobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setOauthBindList(String oauthBindList) {
        this.oauthBindList = oauthBindList;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
