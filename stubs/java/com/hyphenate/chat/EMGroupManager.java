package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMValueCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Hyphenate chat SDK's EMGroupManager: the logged-in user's groups in the
 * stand-in chat service. Members named at creation or added later join at once (the app lets
 * the SDK accept group invitations).
 */
public class EMGroupManager {

    public enum EMGroupStyle {
        EMGroupStylePrivateOnlyOwnerInvite, EMGroupStylePrivateMemberCanInvite
    }

    private final EMChatService service = EMChatService.INSTANCE;

    EMGroupManager() {
    }

    private String currentUser() {
        return EMClient.getInstance().getCurrentUser();
    }

    /** A joined group, or null. */
    public EMGroup getGroup(String groupId) {
        EMGroup group = service.group(groupId);
        return group != null && group.isMember(currentUser()) ? group : null;
    }

    public List<EMGroup> getAllGroups() {
        return service.groupsOf(currentUser());
    }

    /**
     * The body is empty here, while the SDK loads the groups from its local database into memory.
     */
    public void loadAllGroups() {
    }

    /**
     * The reason is not read here, while the SDK sends it to the invited members.
     */
    public void asyncCreateGroup(String groupName, String desc, String[] allMembers, String reason,
                                 EMGroupOptions option, EMValueCallBack<EMGroup> callback) {
        String owner = currentUser();
        if (owner == null) {
            service.error(callback, EMError.USER_NOT_LOGIN, "not logged in");
            return;
        }
        int maxUsers = option == null ? new EMGroupOptions().maxUsers : option.maxUsers;
        if (allMembers != null && allMembers.length + 1 > maxUsers) {
            service.error(callback, EMError.GROUP_MEMBERS_FULL, "too many members");
            return;
        }
        service.success(callback, service.createGroup(owner, groupName, desc, allMembers, option));
    }

    public void asyncDestroyGroup(String groupId, EMCallBack callback) {
        EMGroup group = service.group(groupId);
        if (group == null) {
            service.error(callback, EMError.GROUP_INVALID_ID, "group not found");
        } else if (!group.getOwner().equals(currentUser())) {
            service.error(callback, EMError.GROUP_PERMISSION_DENIED, "only the owner destroys a group");
        } else {
            service.removeGroup(groupId);
            service.success(callback);
        }
    }

    public void asyncAddUsersToGroup(String groupId, String[] newMembers, EMCallBack callback) {
        EMGroup group = service.group(groupId);
        String user = currentUser();
        if (group == null || !group.isMember(user)) {
            service.error(callback, EMError.GROUP_INVALID_ID, "group not found");
            return;
        }
        if (!group.getOwner().equals(user) && !group.getAdminList().contains(user)
                && !group.isMemberAllowToInvite()) {
            service.error(callback, EMError.GROUP_PERMISSION_DENIED, "no right to invite");
            return;
        }
        for (String member : newMembers) {
            if (!group.addMember(member)) {
                service.error(callback, EMError.GROUP_MEMBERS_FULL, "group is full");
                return;
            }
        }
        service.success(callback);
    }

    public void asyncGetJoinedGroupsFromServer(EMValueCallBack<List<EMGroup>> callback) {
        if (currentUser() == null) {
            service.error(callback, EMError.USER_NOT_LOGIN, "not logged in");
            return;
        }
        service.success(callback, getAllGroups());
    }

    /**
     * The members but the owner, pageSize at a time; the cursor is the index to start at
     * (null for the first page).
     */
    public void asyncFetchGroupMembers(String groupId, String cursor, int pageSize,
                                       EMValueCallBack<EMCursorResult<String>> callback) {
        EMGroup group = getGroup(groupId);
        if (group == null) {
            service.error(callback, EMError.GROUP_INVALID_ID, "group not found");
            return;
        }
        List<String> members = group.getMembers();
        int from = cursor == null || cursor.isEmpty() ? 0 : Math.min(Integer.parseInt(cursor), members.size());
        int to = Math.min(members.size(), from + pageSize);
        // The result carries no cursor for the next page here, unlike the SDK's EMCursorResult,
        // whose getCursor gives it. The caller passes the next start index itself, for example
        // "20" after a first page of 20.
        service.success(callback, new EMCursorResult<>(new ArrayList<>(members.subList(from, to))));
    }
}
