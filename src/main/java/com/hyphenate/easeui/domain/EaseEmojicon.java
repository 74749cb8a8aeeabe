package com.hyphenate.easeui.domain;

/**
 * An emojicon: its identity code (sent in the message), its name and its picture.
 */
public class EaseEmojicon {

    private final String identityCode;
    private final String name;
    private final int icon;

    public EaseEmojicon(String identityCode, String name, int icon) {
        this.identityCode = identityCode;
        this.name = name;
        this.icon = icon;
    }

    public String getIdentityCode() {
        return identityCode;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
