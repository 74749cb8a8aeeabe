package com.hyphenate.chat;

import com.hyphenate.push.EMPushConfig;

/**
 * Stand-in for the Hyphenate chat SDK's EMOptions: the settings the app gives the SDK at init.
 * The stand-in chat service keeps them; it reads auto-accept of group invitations and the
 * thumbnail setting.
 */
public class EMOptions {

    private boolean acceptInvitationAlways = true;
    /**
     * This field and requireDeliveryAck are private and have no getter, so only their setters
     * touch them and no read or delivery receipts follow. In the SDK, these settings turn on read
     * and delivery acknowledgements.
     */
    private boolean requireAck;
    private boolean requireDeliveryAck;
    private String appKey;
    private EMPushConfig pushConfig;
    private boolean chatroomOwnerLeaveAllowed = true;
    private boolean deleteMessagesAsExitGroup = true;
    private boolean autoAcceptGroupInvitation = true;
    private boolean autoTransferMessageAttachments = true;
    private boolean autoDownloadThumbnail = true;
    /**
     * Only setAutoLogin touches this field, so nothing logs a user back in. In the SDK, with
     * auto-login on, init signs the last logged-in user back in.
     */
    private boolean autoLogin = true;
    private boolean fpaEnable;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setRequireAck(boolean value) {
        requireAck = value;
    }

    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setPushConfig(EMPushConfig pushConfig) {
        this.pushConfig = pushConfig;
    }

    public EMPushConfig getPushConfig() {
        return pushConfig;
    }

    public void allowChatroomOwnerLeave(boolean value) {
        chatroomOwnerLeaveAllowed = value;
    }

    public void setDeleteMessagesAsExitGroup(boolean value) {
        deleteMessagesAsExitGroup = value;
    }

    public void setAutoAcceptGroupInvitation(boolean value) {
        autoAcceptGroupInvitation = value;
    }

    boolean isAutoAcceptGroupInvitation() {
        return autoAcceptGroupInvitation;
    }

    public void setAutoTransferMessageAttachments(boolean value) {
        autoTransferMessageAttachments = value;
    }

    public void setAutoDownloadThumbnail(boolean value) {
        autoDownloadThumbnail = value;
    }

    public boolean getAutodownloadThumbnail() {
        return autoDownloadThumbnail;
    }

    public void setAutoLogin(boolean value) {
        autoLogin = value;
    }

    public void setFpaEnable(boolean value) {
        fpaEnable = value;
    }
}
