/*
 * Exposes the members fetched for a conference invite as observable data for the UI. A caller
 * observes getConferenceInvite once and then starts loads through getConferenceMembers. Each load
 * plugs a new repository result into the same observable, so the observer stays attached across
 * loads.
 */
package com.pririvan.totalk.chat.section.chat.viewmodel;

import util.GsonTypes;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pririvan.totalk.chat.common.livedatas.SingleSourceLiveData;
import com.pririvan.totalk.chat.common.net.Resource;
import com.pririvan.totalk.chat.common.repositories.ConferenceRepository;

import java.util.List;

public class ConferenceInviteViewModel extends AndroidViewModel {

    ConferenceRepository repository;
    private SingleSourceLiveData<Resource<List<GsonTypes<String, Integer>>>> conferenceInviteObservable;

    public ConferenceInviteViewModel(@NonNull Application application) {
        super(application);
        repository = new ConferenceRepository();
        conferenceInviteObservable = new SingleSourceLiveData<>();
    }

    public LiveData<Resource<List<GsonTypes<String, Integer>>>> getConferenceInvite() {
        return conferenceInviteObservable;
    }

    /**
     * existMember goes to the repository unchanged, and the result arrives through
     * getConferenceInvite rather than as a return value.
     */
    public void getConferenceMembers(String groupId, String[] existMember) {
        conferenceInviteObservable.setSource(repository.fetchMembers(groupId, existMember));
    }
}
