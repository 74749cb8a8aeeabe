package com.hyphenate.chat;

/**
 * Stand-in for the Hyphenate chat SDK's EMGroupOptions: the member limit and style of a new group.
 */
public class EMGroupOptions {

    public int maxUsers = 200;

    public EMGroupManager.EMGroupStyle style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateOnlyOwnerInvite;
}
