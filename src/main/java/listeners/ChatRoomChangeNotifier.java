/*
 * Each method takes a listener plus event data and returns without calling the listener, so room
 * member, attribute and update events sent here are dropped.
 */
package listeners;

import com.hyphenate.EMChatRoomChangeListener;
import com.hyphenate.chat.EMChatRoom;

import java.util.List;
import java.util.Map;

/**
 * No-op handlers for EMChatRoomChangeListener callbacks.
 */
public final class ChatRoomChangeNotifier {

    public static void notifyMembersAdded(EMChatRoomChangeListener listener, String roomId,
                                          List members, String invitee) {
    }

    /**
     * The raw Map type accepts any key and value types without compile-time checks.
     */
    public static void notifyAttributesUpdated(EMChatRoomChangeListener listener, String roomId,
                                               Map attributes, String from) {
    }

    public static void notifyRoomUpdated(EMChatRoomChangeListener listener, EMChatRoom room) {
    }
}
