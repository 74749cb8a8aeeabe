/*
 * Takes the phone number returned by the caller-mobile endpoint and puts it in international form
 * with a leading "+", adding the country code when missing. It saves the number to the local
 * AppConfig entry and the user row, then uploads it as the PHONE attribute. The upload writes "+"
 * as "%2B", and UpdatePhoneCallback continues the chain.
 */
package com.pririvan.totalk.chat.common.repositories;

import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.http.ResultCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;

import java.util.List;

class PhoneNumberUpdater extends ResultCallback {
    final IMRepository repository;
    final String username;
    final boolean upExt;

    PhoneNumberUpdater(IMRepository repository, String username, boolean upExt) {
        this.repository = repository;
        this.username = username;
        this.upExt = upExt;
    }

    @Override
    public void onSuccess(String body) {
        // Example: "+4412" → upload "%2B4412", body unchanged; "5551" with country code "1" →
        // upload "%2B15551" and body "+15551".
        String uploadNumber = body.startsWith("+") ? "%2B" + body.substring(1) : body;
        if (!body.startsWith("+")) {
            // quote plus
            uploadNumber = "%2B" + AppConfig.getInstance().getCountryCode() + body;
            body = "+" + AppConfig.getInstance().getCountryCode() + body;
        }

        List<MyPhoneNumberVO> phoneLists = AppConfig.getInstance().getMyPhoneNumbers();
        // Only the first local entry is updated; the list is saved back even when none matched.
        for (MyPhoneNumberVO myPhoneNumberVO : phoneLists) {
            if (myPhoneNumberVO.isLocal()) {
                myPhoneNumberVO.setNumber(body);
                break;
            }
        }

        AppConfig.getInstance().setMyPhoneNumbers(phoneLists);
        UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
        if (userDao != null) {
            userDao.updateUserPhone(body, username);
            ChatManager.getInstance().refreshConversations();
        }

        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.PHONE, uploadNumber, new UpdatePhoneCallback(this));
    }
}
