/*
 * Static membership and permission checks for chat groups and rooms. Owner and admin checks
 * compare against ChatManager's current user, and canInviteMembers combines the group's invite
 * flag with those checks. List lookups use TextUtils.equals, which treats two nulls as equal, and
 * return false for a null or empty list.
 */
package groups;

import android.text.TextUtils;

import com.pririvan.totalk.chat.ChatManager;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;

import java.util.List;

public class GroupUtils {
    /**
     * Linear scan that stops at the first match; a null groupId matches only a group whose id is
     * also null.
     */
    public static boolean containsGroup(List<EMGroup> groups, String groupId) {
        boolean contains = false;
        if (groups != null && !groups.isEmpty()) {
            for (EMGroup group : groups) {
                if (TextUtils.equals(group.getGroupId(), groupId)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Falls back to the id itself when the group manager returns null or the name is empty, so an
     * unknown id "g1" yields "g1".
     */
    public static String getGroupDisplayName(String groupId) {
        String groupName = groupId;
        EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
        if (group != null && !TextUtils.isEmpty(group.getGroupName())) {
            groupName = group.getGroupName();
        }
        return groupName;
    }

    /**
     * Static synchronized locks GroupUtils.class, the same lock that isGroupAdmin and containsUser
     * use, so these checks never overlap; room must not be null.
     */
    public synchronized static boolean isRoomAdmin(EMChatRoom room) {
        List<String> admins = room.getAdminList();
        if (admins != null && !admins.isEmpty()) {
            return admins.contains(ChatManager.getInstance().getCurrentUser());
        }
        return false;
    }

    public synchronized static boolean isGroupAdmin(EMGroup group) {
        List<String> admins = group.getAdminList();
        if (admins != null && !admins.isEmpty()) {
            return admins.contains(ChatManager.getInstance().getCurrentUser());
        }
        return false;
    }

    public static boolean canInviteMembers(EMGroup group) {
        if (group == null) {
            return false;
        }
        // Short-circuits, so when members may invite, the owner and admin lookups are skipped.
        return group.isMemberAllowToInvite() || isGroupOwner(group) || isGroupAdmin(group);
    }

    public static boolean isBlackMember(String username, List<String> blacks) {
        return containsUser(username, blacks);
    }

    public static boolean isAdmin(String username, List<String> admins) {
        return containsUser(username, admins);
    }

    /**
     * A null username matches a null entry, because TextUtils.equals treats two nulls as equal.
     */
    public static boolean containsUser(String username, List<String> users) {
        if (users == null) return false;
        synchronized (GroupUtils.class) {
            for (String user : users) {
                if (TextUtils.equals(username, user)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isMuted(String username, List<String> mutes) {
        return containsUser(username, mutes);
    }

    /**
     * An owner that is null or empty gives false, so a room without an owner never counts as owned
     * by the current user.
     */
    public static boolean isRoomOwner(EMChatRoom room) {
        if (room != null && !TextUtils.isEmpty(room.getOwner())) {
            return TextUtils.equals(room.getOwner(), ChatManager.getInstance().getCurrentUser());
        }
        return false;
    }

    public static boolean isGroupOwner(EMGroup group) {
        if (group != null && !TextUtils.isEmpty(group.getOwner())) {
            return TextUtils.equals(group.getOwner(), ChatManager.getInstance().getCurrentUser());
        }
        return false;
    }
}
