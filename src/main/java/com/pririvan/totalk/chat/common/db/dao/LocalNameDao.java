/*
 * Room data access for the em_user_local_name table, which holds one locally chosen name per
 * username; whole rows are written by the two insert methods, and single names are read or changed
 * by username.
 */
package com.pririvan.totalk.chat.common.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pririvan.totalk.chat.common.db.entity.LocalNameEntity;

import java.util.List;

@Dao
public interface LocalNameDao {
    /**
     * REPLACE removes any row with the same username before inserting, and the returned list holds
     * one row id per entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<LocalNameEntity> entitys);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insert(LocalNameEntity... entitys);


    @Query("select * from em_user_local_name  where username = :username")
    LocalNameEntity getByUsername(String username);

    @Query("select localName from em_user_local_name  where username = :username")
    String getLocalName(String username);

    /**
     * Returns the count of changed rows, 0 when the username has no row, since an update never
     * creates one.
     */
    @Query("update em_user_local_name set localName = :localName  where username = :username")
    int updateLocalName(String localName,String username);
}
