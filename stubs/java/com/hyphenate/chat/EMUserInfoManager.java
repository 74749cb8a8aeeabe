/*
 * Answers attribute reads and writes from the shared EMChatService held in-process, locking on it
 * around each access to a user's attribute map and reporting through its success or error helpers;
 * only the requested attribute types are copied.
 */
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.EMValueCallBack;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Hyphenate chat SDK's EMUserInfoManager: reads users' attributes and writes
 * the logged-in user's, in the stand-in chat service. Unknown user ids are left out of the result.
 */
public class EMUserInfoManager {

    private final EMChatService service = EMChatService.INSTANCE;

    EMUserInfoManager() {
    }

    public void fetchUserInfoByUserId(String[] userIds, EMValueCallBack<Map<String, EMUserInfo>> callback) {
        fetchUserInfoByAttribute(userIds, EMUserInfo.EMUserInfoType.values(), callback);
    }

    public void fetchUserInfoByAttribute(String[] userIds, EMUserInfo.EMUserInfoType[] attributes,
                                         EMValueCallBack<Map<String, EMUserInfo>> callback) {
        List<EMUserInfo.EMUserInfoType> wanted = Arrays.asList(attributes);
        Map<String, EMUserInfo> result = new HashMap<>();
        for (String userId : userIds) {
            if (!service.hasAccount(userId)) {
                continue;
            }
            Map<EMUserInfo.EMUserInfoType, String> values = new EnumMap<>(EMUserInfo.EMUserInfoType.class);
            synchronized (service) {
                for (Map.Entry<EMUserInfo.EMUserInfoType, String> entry : service.infoOf(userId).entrySet()) {
                    if (wanted.contains(entry.getKey())) {
                        values.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            result.put(userId, new EMUserInfo(userId, values));
        }
        service.success(callback, result);
    }

    public void updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType attribute, String value,
                                         EMValueCallBack<String> callback) {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            service.error(callback, EMError.USER_NOT_LOGIN, "not logged in");
            return;
        }
        synchronized (service) {
            service.infoOf(user).put(attribute, value);
        }
        service.success(callback, value);
    }
}
