package com.hyphenate.easeui.manager;

import android.text.TextUtils;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The @mentions of a group message: the users picked while typing are kept; a text mentions one
 * when it holds "@" and their shown name, and mentions everyone with "@All".
 */
public class EaseAtMessageHelper {

    /** The mention of every member. */
    public static final String AT_ALL = "@All";

    private static final EaseAtMessageHelper INSTANCE = new EaseAtMessageHelper();

    private final Set<String> toAtUsers = new LinkedHashSet<>();

    public static EaseAtMessageHelper get() {
        return INSTANCE;
    }

    /** Keeps a user picked for a mention. */
    public synchronized void addAtUser(String username) {
        toAtUsers.add(username);
    }

    public boolean containsAtUsername(String content) {
        return !getAtMessageUsernames(content).isEmpty() || containsAtAll(content);
    }

    public boolean containsAtAll(String content) {
        return content != null && content.contains(AT_ALL);
    }

    /** The picked users the text mentions. */
    public synchronized List<String> getAtMessageUsernames(String content) {
        List<String> mentioned = new ArrayList<>();
        if (TextUtils.isEmpty(content)) {
            return mentioned;
        }
        for (String username : toAtUsers) {
            EaseUser user = EaseUserUtils.getUserInfo(username);
            String name = user != null && !TextUtils.isEmpty(user.getNickname()) ? user.getNickname() : username;
            if (content.contains("@" + name)) {
                mentioned.add(username);
            }
        }
        return mentioned;
    }

    public JSONArray atListToJsonArray(List<String> usernames) {
        return new JSONArray(usernames);
    }
}
