/*
 * Sends a set of usernames to the chat service to join a group and reports loading, then success
 * or the service's error code and message, through one LiveData.
 */
package com.pririvan.totalk.chat.section.group.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.pririvan.totalk.chat.common.net.Resource;

/**
 * Adds picked users to a group; the result carries the added usernames.
 */
public class GroupPickContactsViewModel extends AndroidViewModel {

    private final MutableLiveData<Resource<String[]>> addMembersObservable = new MutableLiveData<>();

    public GroupPickContactsViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Resource<String[]>> getAddMembersObservable() {
        return addMembersObservable;
    }

    /** The chat service lets the owner, admins and, where allowed, members add users. */
    public void addGroupMembers(boolean isOwner, String groupId, String[] members) {
        // setValue needs the main thread; the callbacks use postValue because they may run on
        // another thread.
        addMembersObservable.setValue(Resource.loading(null));
        EMClient.getInstance().groupManager().asyncAddUsersToGroup(groupId, members, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The success result carries the array that was passed in, not a list returned by
                // the service, so it names the users that were asked for.
                addMembersObservable.postValue(Resource.success(members));
            }

            @Override
            public void onError(int code, String error) {
                addMembersObservable.postValue(Resource.error(code, error));
            }
        });
    }
}
