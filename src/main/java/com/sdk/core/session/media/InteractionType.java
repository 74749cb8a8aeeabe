package com.sdk.core.session.media;

/**
 * Describes a supported mediaEvents interaction type
 */
public enum InteractionType {
    /**
     * User clicked a certain view element.
     */
    CLICK("click"),
    /**
     * User accepted an invitation.
     */
    INVITATION_ACCEPTED("invitationAccept");

    String label;

    InteractionType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // toString returns the label rather than the constant name, so INVITATION_ACCEPTED is
        // written out as invitationAccept.
        return label;
    }
}
