/*
 * Runs the add-contact request on the I/O thread and reports loading, then success or the
 * service's error, through one LiveData. The local friend mark is written only after the service
 * call returns without throwing.
 */
package com.pririvan.totalk.chat.section.contact.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.manager.EaseThreadManager;
import com.hyphenate.exceptions.HyphenateException;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.net.Resource;

/**
 * Adds a user as a contact in the chat service and marks the stored user as a friend.
 */
public class AddContactViewModel extends AndroidViewModel {

    private final MutableLiveData<Resource<Boolean>> addContact = new MutableLiveData<>();

    public AddContactViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Resource<Boolean>> getAddContact() {
        return addContact;
    }

    public void addContact(String username, String reason) {
        // setValue runs on the caller's thread, so addContact must be called from the main thread;
        // the worker uses postValue.
        addContact.setValue(Resource.loading(null));
        EaseThreadManager.getInstance().runOnIOThread(() -> {
            try {
                EMClient.getInstance().contactManager().addContact(username, reason);
                UserDao userDao = DatabaseManager.getInstance(getApplication()).getUserDao();
                // Without a user store the request still reports success; only the local mark is
                // skipped.
                if (userDao != null) {
                    userDao.updateIsFriend(1, username);
                }
                addContact.postValue(Resource.success(true));
            } catch (HyphenateException e) {
                // On a HyphenateException the stored user is left as it was.
                addContact.postValue(Resource.error(e.getErrorCode(), e.getDescription()));
            }
        });
    }
}
