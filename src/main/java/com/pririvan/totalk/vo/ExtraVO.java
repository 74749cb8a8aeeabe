/*
 * Mutable holder for four extra account values, all kept as strings and passed through plain
 * setters and getters with no checks or conversion.
 */
package com.pririvan.totalk.vo;

public class ExtraVO {

  private String defaultAdClickRate;
  private String invitationCode;
  /**
   * The invitation flag is stored as text, not a boolean, so any value, null included, is returned
   * exactly as set.
   */
  private String isBeenInvited;
  private String walletAddress;

  public String getDefaultAdClickRate() {
    return defaultAdClickRate;
  }

  public String getInvitationCode() {
    return invitationCode;
  }

  public String getIsBeenInvited() {
    return isBeenInvited;
  }

  public String getWalletAddress() {
    return walletAddress;
  }

  public void setDefaultAdClickRate(String defaultAdClickRate) {
    this.defaultAdClickRate = defaultAdClickRate;
  }

  public void setInvitationCode(String invitationCode) {
    this.invitationCode = invitationCode;
  }

  public void setIsBeenInvited(String isBeenInvited) {
    this.isBeenInvited = isBeenInvited;
  }

  public void setWalletAddress(String walletAddress) {
    this.walletAddress = walletAddress;
  }
}
