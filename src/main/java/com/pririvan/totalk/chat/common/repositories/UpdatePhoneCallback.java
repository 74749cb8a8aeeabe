/*
 * Finishes the phone-upload step: on success and on failure alike it logs, then calls
 * updateExtInfo when upExt is set. The ext upload therefore does not depend on whether the phone
 * upload succeeded.
 */
package com.pririvan.totalk.chat.common.repositories;

import callback.ImValueCallBack;

import com.pririvan.totalk.util.AppLog;

class UpdatePhoneCallback extends ImValueCallBack<String> {
    final PhoneNumberUpdater phoneNumberUpdater;

    UpdatePhoneCallback(PhoneNumberUpdater phoneNumberUpdater) {
        this.phoneNumberUpdater = phoneNumberUpdater;
    }

    @Override
    public void onSuccess(String value) {
        AppLog.debug("IM--> upPhone, value: " + value);
        if (phoneNumberUpdater.upExt) {
            phoneNumberUpdater.repository.updateExtInfo(phoneNumberUpdater.username);
        }
    }

    @Override
    public void onError(int error, String errorMsg) {
        AppLog.error("IM--> upPhone, errorMsg: " + errorMsg);
        if (phoneNumberUpdater.upExt) {
            phoneNumberUpdater.repository.updateExtInfo(phoneNumberUpdater.username);
        }
    }
}
