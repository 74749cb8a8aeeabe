/*
 * Room entity for one received invitation, which Room reads and writes through its getters and
 * setters. The unique index on time means two invitations with the same timestamp cannot both be
 * stored: a second row with an equal time breaks the constraint.
 */
package com.pririvan.totalk.chat.common.db.entity;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A contact or group invitation the account received (em_invite_message): from whom, when, why,
 * its state and whether it was read.
 */
@Entity(tableName = "em_invite_message", indices = {@Index(value = {"time"}, unique = true)})
public class InviteMessageEntity {

    public enum InviteMessageStatus {
        BEINVITEED, AGREED, REFUSED
    }

    // Left at 0 on a new entity, so Room assigns the next id on insert.
    @PrimaryKey(autoGenerate = true)
    private int id;
    // from is an SQL keyword, which is why InviteMessageDao quotes the column in backticks.
    private String from;
    // The sort key of getLatestMessage, and unique across rows.
    private long time;
    private String reason;
    private InviteMessageStatus status;
    // Stored as 1 or 0; getUnreadCount counts the rows where it is 1.
    private boolean unread;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public InviteMessageStatus getStatus() {
        return status;
    }

    public void setStatus(InviteMessageStatus status) {
        this.status = status;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
