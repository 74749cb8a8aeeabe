/*
 * Room row for em_user_local_name that ties one username to a local name and an extra ext string,
 * read and written by LocalNameDao.
 */
package com.pririvan.totalk.chat.common.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;

import java.io.Serializable;

/**
 * username is both primary key and unique index, so each username has at most one row.
 */
@Entity(tableName = "em_user_local_name",
        indices = {@Index(unique = true, value = {"username"})},
        primaryKeys = {"username"})
public class LocalNameEntity implements Serializable {
    // Must be set before insert because it is the primary key.
    @NonNull
    private String username;

    private String ext;

    private String localName;

    public String getExt() {
        return ext;
    }

    public String getLocalName() {
        return localName;
    }

    @NonNull
    public String getUsername() {
        return username;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setUsername(@NonNull String username) {
        this.username = username;
    }
}
