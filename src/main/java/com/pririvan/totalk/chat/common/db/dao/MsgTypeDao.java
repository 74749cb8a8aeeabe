package com.pririvan.totalk.chat.common.db.dao;

import androidx.room.Dao;

/**
 * The kinds of system message rows (em_msg_type), one row a type.
 */
@Dao
public interface MsgTypeDao {
}
