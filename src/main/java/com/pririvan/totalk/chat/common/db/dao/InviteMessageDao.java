/*
 * Room DAO over em_invite_message that reads the newest invitation, counts unread ones and deletes
 * by sender.
 */
package com.pririvan.totalk.chat.common.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.pririvan.totalk.chat.common.db.entity.InviteMessageEntity;

/**
 * The invitations the account received.
 */
@Dao
public interface InviteMessageDao {

    /**
     * Newest by time; returns null when the table is empty.
     */
    @Query("select * from em_invite_message order by time desc limit 1")
    InviteMessageEntity getLatestMessage();

    /**
     * unread is stored as 1 for true.
     */
    @Query("select count(*) from em_invite_message where unread = 1")
    int getUnreadCount();

    /** Drops the invitations from a user. */
    @Query("delete from em_invite_message where `from` = :from")
    int deleteMessages(String from);
}
