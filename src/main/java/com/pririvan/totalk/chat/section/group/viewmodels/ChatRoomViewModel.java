/*
 * Loads the stored users that pass the same filter as the contact list on the I/O thread, and
 * posts them as one success result after a loading one.
 */
package com.pririvan.totalk.chat.section.group.viewmodels;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.manager.EaseThreadManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.net.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * The users a chat-room call can invite: the account's contacts that are not blocked.
 */
public class ChatRoomViewModel extends AndroidViewModel {

    private final MutableLiveData<Resource<List<EaseUser>>> chatRoomObservable = new MutableLiveData<>();

    public ChatRoomViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Resource<List<EaseUser>>> chatRoomObservable() {
        return chatRoomObservable;
    }

    public void loadData() {
        // setValue requires the main thread, so loadData must be called from it.
        chatRoomObservable.setValue(Resource.loading(null));
        EaseThreadManager.getInstance().runOnIOThread(() -> {
            UserDao userDao = DatabaseManager.getInstance(getApplication()).getUserDao();
            List<EaseUser> users = new ArrayList<>();
            // With no user store the list stays empty and is still posted as a success, not as an
            // error.
            if (userDao != null) {
                String me = EMClient.getInstance().getCurrentUser();
                for (EaseUser user : userDao.getAllUsers()) {
                    // Keeps users with isFriend 1 whose contact is not 1 and who are not the
                    // signed-in account; a friend blocked through ContactBlackViewModel has
                    // contact 1 and is left out.
                    if (user.getIsFriend() == 1 && user.getContact() != 1 && !TextUtils.equals(me, user.getUsername())) {
                        users.add(user);
                    }
                }
            }
            chatRoomObservable.postValue(Resource.success(users));
        });
    }
}
