/*
 * Room row for the em_users contact table, reusing EaseUser's fields as columns with username as
 * the unique primary key. The static helpers turn EaseUser objects into entities for storage,
 * copying each field across.
 */
package com.pririvan.totalk.chat.common.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人表的实体类
 */
@Entity(tableName = "em_users",
        indices = {@Index(unique = true, value = {"username"})},
        primaryKeys = {"username"})
public class UserEntity extends EaseUser {
    // Marked @Ignore so Room builds rows through the no-argument constructor and then fills
    // fields.
    @Ignore
    public UserEntity(@NonNull String username) {
        super(username);
    }

    public UserEntity() {
        super();
    }

    // A null or empty input yields an empty list, never null; otherwise entries keep their order,
    // and a null element would throw inside parseParent.
    @Ignore
    public static List<UserEntity> parseList(List<EaseUser> contacts) {
        List<UserEntity> parentList = new ArrayList<>();
        if (contacts != null && !contacts.isEmpty()) {
            for (EaseUser poOrmParent : contacts) {
                UserEntity local = parseParent(poOrmParent);
                parentList.add(local);
            }
        }
        return parentList;
    }

    // contact must not be null; nickname and sign are the only fields passed through
    // EaseUserUtils.getBase4Str before storing, while every other field is copied unchanged.
    @Ignore
    public static UserEntity parseParent(EaseUser contact) {
        UserEntity parentEntity = new UserEntity();
        parentEntity.setUsername(contact.getUsername());
        parentEntity.setNickname(EaseUserUtils.getBase4Str(contact.getNickname()));
        parentEntity.setAvatar(contact.getAvatar());
        parentEntity.setInitialLetter(contact.getInitialLetter());
        parentEntity.setContact(contact.getContact());
        parentEntity.setEmail(contact.getEmail());
        parentEntity.setGender(contact.getGender());
        parentEntity.setBirth(contact.getBirth());
        parentEntity.setPhone(contact.getPhone());
        parentEntity.setSign(EaseUserUtils.getBase4Str(contact.getSign()));
        parentEntity.setExt(contact.getExt());
        parentEntity.setIsFriend(contact.getIsFriend());
        parentEntity.setPublishTime(contact.getPublishTime());
        parentEntity.setLogState(contact.getLogState());
        parentEntity.setLastLoginTime(contact.getLastLoginTime());
        parentEntity.setLastModifyTimestamp(contact.getLastModifyTimestamp());
        return parentEntity;
    }
}
