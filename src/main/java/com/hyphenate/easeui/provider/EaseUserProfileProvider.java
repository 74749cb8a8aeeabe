package com.hyphenate.easeui.provider;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;

import java.util.List;

/**
 * Gives the kit the app's users: a chat user by name, a phone contact's name, and the account's
 * own phone numbers.
 */
public interface EaseUserProfileProvider {

    EaseUser getUser(String username);

    String getContact(String phoneNumber);

    List<MyPhoneNumberVO> getMyPhoneNumber();
}
