/*
 * Holds a user's account data as eight strings: account id, nick, mobile and local mobile numbers,
 * district code, email and two password configuration flags. Each field has a plain getter and
 * setter with no checks, so null and empty values are stored unchanged. The flags are never read
 * as booleans in this class.
 */
package com.pririvan.totalk.vo;

public class RegisterVO {

    private String accountId;
    private String nick;
    private String mobileNo;
    private String districtCode;
    private String isConfigPwd;
    private String isConfigTradePwd;
    private String email;
    /**
     * localMobileNo is stored beside mobileNo, and neither value is derived from the other here.
     */
    private String localMobileNo;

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

    /**
     * Prints every field except localMobileNo, each wrapped in single quotes, so a field that was
     * never set shows as 'null'. For example, an instance with only nick "a" set prints
     * accountId='null', nick='a' and so on.
     */
    @Override
    public String toString() {
        return "RegisterVO{" +
                "accountId='" + accountId + '\'' +
                ", nick='" + nick + '\'' +
                ", mobileNo='" + mobileNo + '\'' +
                ", districtCode='" + districtCode + '\'' +
                ", isConfigPwd='" + isConfigPwd + '\'' +
                ", isConfigTradePwd='" + isConfigTradePwd + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
