/*
 * Room DAO over em_users, looked up mostly by username. It has two insert variants that differ
 * only in conflict handling, lookups by username or phone, list queries and single-column updates.
 * Several default methods only forward to another query under a different name, so both names run
 * the same SQL. Update and delete methods return the number of rows changed, so 0 means no row had
 * that username.
 */
package com.pririvan.totalk.chat.common.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.hyphenate.easeui.domain.EaseUser;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;

import java.util.List;

/**
 * The chat users of the logged-in account (em_users): contact 1 marks a blocked user, isFriend 1 a
 * contact.
 */
@Dao
public interface UserDao {

    /** Keeps an existing row as it is. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(UserEntity user);

    /** Replaces an existing row with the same username. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertUser(UserEntity user);

    /**
     * Returns null when no row has this username.
     */
    @Query("select * from em_users where username = :username")
    UserEntity getUser(String username);

    /**
     * Forwards to getUser, as findByUsername and getUserByName also do.
     */
    default UserEntity getByUsername(String username) {
        return getUser(username);
    }

    default UserEntity findByUsername(String username) {
        return getUser(username);
    }

    default UserEntity getUserByName(String username) {
        return getUser(username);
    }

    /**
     * If several rows share a phone, limit 1 keeps one, and with no order by which one is not
     * fixed.
     */
    @Query("select * from em_users where phone = :phone limit 1")
    UserEntity getUserByPhone(String phone);

    @Query("select * from em_users")
    List<EaseUser> getAllUsers();

    /** The usernames of the contacts. */
    @Query("select username from em_users where isFriend = 1")
    List<String> getContacts();

    @Query("select * from em_users where contact = 1")
    List<EaseUser> loadBlackListUsers();

    @Query("select lastModifyTimestamp from em_users where username = :username")
    long getUserTimestamp(String username);

    /**
     * deleteContact forwards here.
     */
    @Query("delete from em_users where username = :username")
    int deleteUser(String username);

    default int deleteContact(String username) {
        return deleteUser(username);
    }

    /**
     * Passing 1 puts the user in loadBlackListUsers' result; any other value takes them out.
     */
    @Query("update em_users set contact = :contact where username = :username")
    int updateContact(int contact, String username);

    /**
     * Passing 1 puts the username in getContacts' result.
     */
    @Query("update em_users set isFriend = :isFriend where username = :username")
    int updateIsFriend(int isFriend, String username);

    @Query("update em_users set nickname = :nickname where username = :username")
    int updateNickname(String nickname, String username);

    @Query("update em_users set avatar = :avatar where username = :username")
    int updateAvatar(String avatar, String username);

    @Query("update em_users set phone = :phone where username = :username")
    int updateUserPhone(String phone, String username);

    /**
     * Forwards to updateUserPhone.
     */
    default int updatePhone(String phone, String username) {
        return updateUserPhone(phone, username);
    }

    @Query("update em_users set ext = :ext where username = :username")
    int updateExt(String ext, String username);

    @Query("update em_users set displayPhone = :displayPhone where username = :username")
    int updateDisplayNumber(String displayPhone, String username);
}
