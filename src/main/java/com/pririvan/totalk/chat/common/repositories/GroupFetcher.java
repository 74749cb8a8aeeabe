/*
 * Both methods ask the chat SDK's group manager for the joined groups from the server, and they
 * differ only in the callback type they accept.
 */
package com.pririvan.totalk.chat.common.repositories;

import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMGroup;

import java.util.List;

import callback.ImValueCallBack;
import callback.ResultCallBack;

/**
 * Fetches the logged-in user's groups from the chat service.
 */
public class GroupFetcher extends BaseRepository {

    /** The joined groups, fetched again from the server. */
    public void fetchGroups(ImValueCallBack<List<EMGroup>> callback) {
        // The callback goes straight to the SDK, so ImValueCallBack must be a kind of the SDK's
        // value callback for this to compile.
        getGroupManager().asyncGetJoinedGroupsFromServer(callback);
    }

    public void getAllGroups(ResultCallBack<List<EMGroup>> callback) {
        // Adapts the SDK callback to ResultCallBack by passing on the value, or the error code and
        // message, unchanged.
        getGroupManager().asyncGetJoinedGroupsFromServer(new EMValueCallBack<List<EMGroup>>() {
            @Override
            public void onSuccess(List<EMGroup> value) {
                callback.onSuccess(value);
            }

            @Override
            public void onError(int error, String errorMsg) {
                callback.onError(error, errorMsg);
            }
        });
    }
}
