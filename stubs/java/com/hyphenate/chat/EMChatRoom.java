package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Hyphenate chat SDK's EMChatRoom (groups/GroupUtils reads its owner and admins).
 * The stand-in chat service holds no chat rooms: the app's "chat rooms" are private groups.
 */
public class EMChatRoom {

    private final String owner;
    private final List<String> admins = new ArrayList<>();

    EMChatRoom(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getAdminList() {
        return new ArrayList<>(admins);
    }
}
