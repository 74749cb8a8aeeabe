/*
 * Declares a separate Room database holding only the news table, kept apart from the per-account
 * chat database and opened by DatabaseManager.openNewsDatabase.
 */
package com.pririvan.totalk.chat.common.db;

import converters.RoomTypeConverters;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.pririvan.totalk.chat.common.db.dao.NewsDao;
import com.pririvan.totalk.chat.common.db.entity.NewsEntity;

@Database(entities = {NewsEntity.class}, version = 1)
@TypeConverters(RoomTypeConverters.class)
public abstract class AppNewsDatabase extends RoomDatabase {
    public abstract NewsDao newsDao();

}
