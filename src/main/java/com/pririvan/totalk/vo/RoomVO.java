/*
 * Pairs a room id with that room id's expiry value, both set and read without checks.
 */
package com.pririvan.totalk.vo;

public class RoomVO {

  /**
   * 房间号过期时间
   */
  private long expireSeconds;

  /**
   * 房间号
   */
  private String roomId;

  public long getExpireSeconds() {
    return expireSeconds;
  }

  public String getRoomId() {
    return roomId;
  }

  public void setExpireSeconds(long expireSeconds) {
    this.expireSeconds = expireSeconds;
  }

  public void setRoomId(String roomId) {
    this.roomId = roomId;
  }
}
