package com.pririvan.totalk.vo;

/**
 * A dial-in number of the voice room, from /room/fetchPhoneNumbers.
 */
public class PhoneNumberVO {

    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
