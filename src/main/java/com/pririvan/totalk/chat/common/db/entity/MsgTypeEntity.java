/*
 * Room row for em_msg_type, where each row names a message type; for the NOTIFICATION type it also
 * reports the latest invite message and the unread count by querying InviteMessageDao through the
 * DatabaseManager singleton each time a getter is called.
 */
package com.pririvan.totalk.chat.common.db.entity;

import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

import com.pririvan.totalk.chat.DemoApplication;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.InviteMessageDao;

import java.io.Serializable;

/**
 * id is the primary key and type has its own unique index, so two rows may not share a type.
 */
@Entity(tableName = "em_msg_type",
        indices = {@Index(unique = true, value = {"type"})},
        primaryKeys = {"id"})
public class MsgTypeEntity implements Serializable {

    // The single constant's name() is the string compared against type in both getters.
    public enum NotificationType {
        NOTIFICATION
    }

    private String type;

    private int id;

    private String extField;

    public String getExtField() {
        return extField;
    }

    public int getId() {
        return id;
    }

    // Returns null when type is not NOTIFICATION, when type is null (TextUtils.equals then yields
    // false) or when the DAO is null; otherwise it runs a database query on each call, so the
    // result is never cached.
    @Ignore
    public Object getLastMsg() {
        Object result = null;
        if (TextUtils.equals(type, NotificationType.NOTIFICATION.name())) {
            InviteMessageDao inviteMessageDao = DatabaseManager.getInstance(DemoApplication.getInstance()).getInviteMessageDao();
            if (inviteMessageDao != null) {
                result = inviteMessageDao.getLatestMessage();
            }
        }
        return result;
    }

    public String getType() {
        return type;
    }

    /**
     * 只有NOTIFICATION类型才统计未读数，其他类型返回0
     */
    public int getUnReadCount() {
        int unReadCount = 0;
        if (TextUtils.equals(type, NotificationType.NOTIFICATION.name())) {
            // A null DAO leaves the count at 0, the same value other types get.
            InviteMessageDao inviteMessageDao = DatabaseManager.getInstance(DemoApplication.getInstance()).getInviteMessageDao();
            if (inviteMessageDao != null) {
                unReadCount = inviteMessageDao.getUnreadCount();
            }
        }
        return unReadCount;
    }

    public void setExtField(String extField) {
        this.extField = extField;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }
}
