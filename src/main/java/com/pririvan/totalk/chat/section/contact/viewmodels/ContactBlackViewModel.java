/*
 * Offers block and unblock, each with its own LiveData of loading, success or error. Each runs the
 * service call on the I/O thread and, only when that call does not throw, writes the matching
 * value to the stored user's contact field through markBlocked. The local mark therefore never
 * gets ahead of the service.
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
 * Blocks and unblocks a user in the chat service, and marks the stored user (contact 1 when
 * blocked).
 */
public class ContactBlackViewModel extends AndroidViewModel {

    /**
     * Separate observables let a screen tell a block result from an unblock result.
     */
    private final MutableLiveData<Resource<Boolean>> addObservable = new MutableLiveData<>();
    private final MutableLiveData<Resource<Boolean>> removeObservable = new MutableLiveData<>();

    public ContactBlackViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Resource<Boolean>> addObservable() {
        return addObservable;
    }

    public LiveData<Resource<Boolean>> removeObservable() {
        return removeObservable;
    }

    public void addUserToBlackList(String username, boolean both) {
        // setValue needs the main thread; the worker thread reports with postValue.
        addObservable.setValue(Resource.loading(null));
        EaseThreadManager.getInstance().runOnIOThread(() -> {
            try {
                // both is passed to the service unchanged.
                EMClient.getInstance().contactManager().addUserToBlackList(username, both);
                markBlocked(username, 1);
                addObservable.postValue(Resource.success(true));
            } catch (HyphenateException e) {
                // On failure the stored user keeps its old mark.
                addObservable.postValue(Resource.error(e.getErrorCode(), e.getDescription()));
            }
        });
    }

    public void removeUserFromBlackList(String username) {
        removeObservable.setValue(Resource.loading(null));
        EaseThreadManager.getInstance().runOnIOThread(() -> {
            try {
                EMClient.getInstance().contactManager().removeUserFromBlackList(username);
                // 0 clears the mark, so the user appears again in the friend lists that skip
                // contact 1.
                markBlocked(username, 0);
                removeObservable.postValue(Resource.success(true));
            } catch (HyphenateException e) {
                removeObservable.postValue(Resource.error(e.getErrorCode(), e.getDescription()));
            }
        });
    }

    /**
     * Shared by both operations; with no user store nothing is written and the caller still
     * reports success.
     */
    private void markBlocked(String username, int contact) {
        UserDao userDao = DatabaseManager.getInstance(getApplication()).getUserDao();
        if (userDao != null) {
            userDao.updateContact(contact, username);
        }
    }
}
