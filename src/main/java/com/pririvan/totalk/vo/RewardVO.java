/*
 * Holds one call's duration, its reward as text, and a time string.
 */
package com.pririvan.totalk.vo;

public class RewardVO {

  private long callDuration;
  private String reward;
  private String time;

  public long getCallDuration() {
    return callDuration;
  }

  public String getReward() {
    // A reward that was never set, or was set to null, reads back as "0". An empty string is
    // returned unchanged.
    if (reward == null) {
      return "0";
    }
    return reward;
  }

  public String getTime() {
    return time;
  }

  public void setCallDuration(long callDuration) {
    this.callDuration = callDuration;
  }

  public void setReward(String reward) {
    this.reward = reward;
  }

  public void setTime(String time) {
    this.time = time;
  }
}
