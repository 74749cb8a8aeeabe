/*
 * Declares the per-account Room database that holds users, invite messages, message types and
 * local names, with one DAO accessor per group. Room supplies the implementation, and
 * DatabaseManager opens it under a per-user file name with MIGRATION_1_2 registered.
 */
package com.pririvan.totalk.chat.common.db;

import converters.RoomTypeConverters;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pririvan.totalk.chat.common.db.dao.InviteMessageDao;
import com.pririvan.totalk.chat.common.db.dao.LocalNameDao;
import com.pririvan.totalk.chat.common.db.dao.MsgTypeDao;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.db.entity.InviteMessageEntity;
import com.pririvan.totalk.chat.common.db.entity.LocalNameEntity;
import com.pririvan.totalk.chat.common.db.entity.MsgTypeEntity;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;

/**
 * Room compares version 3 with the version stored in the file to decide whether a migration must
 * run, so any schema change to a listed entity needs this number raised.
 */
@Database(entities = {UserEntity.class, InviteMessageEntity.class, MsgTypeEntity.class, LocalNameEntity.class}, version = 3)
@TypeConverters(RoomTypeConverters.class)
public abstract class AppDatabase extends RoomDatabase {

    public abstract UserDao userDao();

    public abstract InviteMessageDao inviteMessageDao();
    public abstract MsgTypeDao msgTypeManageDao();

    public abstract LocalNameDao localNameDao();


    // Upgrades a version 1 file to version 2 by adding four integer columns to em_users; NOT NULL
    // with DEFAULT 0 lets SQLite fill existing rows, because ADD COLUMN cannot add a NOT NULL
    // column that has no default.
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE em_users ADD COLUMN isFriend INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE em_users ADD COLUMN lastLoginTime INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE em_users ADD COLUMN publishTime INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE em_users ADD COLUMN logState INTEGER NOT NULL DEFAULT 0");

        }

    };

}
