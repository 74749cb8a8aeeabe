package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Hyphenate chat SDK's EMGroup: a group held by the stand-in chat service, with
 * its owner, members (the owner not among them), admins and style.
 */
public class EMGroup {

    private final String groupId;
    private final String groupName;
    private final String description;
    private final String owner;
    private final int maxUsers;
    private final EMGroupManager.EMGroupStyle style;
    private final List<String> members = new ArrayList<>();
    private final List<String> admins = new ArrayList<>();

    EMGroup(String groupId, String groupName, String description, String owner, EMGroupOptions options) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.description = description;
        this.owner = owner;
        this.maxUsers = options == null ? new EMGroupOptions().maxUsers : options.maxUsers;
        this.style = options == null ? new EMGroupOptions().style : options.style;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * This list is always empty in this stub, since nothing in the class adds to the private
     * admins list, unlike the SDK, where it lists the admins the owner has set.
     */
    public synchronized List<String> getAdminList() {
        return new ArrayList<>(admins);
    }

    public synchronized List<String> getMembers() {
        return new ArrayList<>(members);
    }

    public synchronized int getMemberCount() {
        return members.size() + 1;
    }

    public boolean isMemberAllowToInvite() {
        return style == EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite;
    }

    synchronized boolean isMember(String username) {
        return owner.equals(username) || members.contains(username);
    }

    synchronized List<String> getAllMembers() {
        List<String> all = new ArrayList<>();
        all.add(owner);
        all.addAll(members);
        return all;
    }

    /** Adds one member; false when the group is full. */
    synchronized boolean addMember(String username) {
        if (username == null || isMember(username)) {
            return true;
        }
        if (getMemberCount() >= maxUsers) {
            return false;
        }
        members.add(username);
        return true;
    }
}
