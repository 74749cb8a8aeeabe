package com.hyphenate.easeui.model;

import java.io.Serializable;

/**
 * A change posted on the app's LiveDataBus channels: what happened (event), to what kind of
 * thing (type), and an optional detail (message, e.g. a group id).
 */
public class EaseEvent implements Serializable {

    public enum TYPE {
        GROUP, CHAT_ROOM, CONTACT, MESSAGE, NOTIFY, AD, OPENAI
    }

    public String event;
    public TYPE type;
    public String message;

    public EaseEvent() {
    }

    public EaseEvent(String event, TYPE type) {
        this.event = event;
        this.type = type;
    }

    public static EaseEvent create(String event, TYPE type) {
        return new EaseEvent(event, type);
    }

    public static EaseEvent create(String event, TYPE type, String message) {
        EaseEvent easeEvent = new EaseEvent(event, type);
        easeEvent.message = message;
        return easeEvent;
    }

    public boolean isMessageChange() {
        return type == TYPE.MESSAGE;
    }

    public boolean isContactChange() {
        return type == TYPE.CONTACT;
    }

    public boolean isGroupChange() {
        return type == TYPE.GROUP;
    }

    public boolean isNotifyChange() {
        return type == TYPE.NOTIFY;
    }

    /** A group left or destroyed: a GROUP event named "group_leave". */
    public boolean isGroupLeave() {
        return type == TYPE.GROUP && "group_leave".equals(event);
    }

    public boolean isChatRoomLeave() {
        return type == TYPE.CHAT_ROOM && "chat_room_leave".equals(event);
    }
}
