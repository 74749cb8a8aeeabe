package com.hyphenate.easeui.domain;

/**
 * How the kit draws avatars: shape 1 is round, 2 a rounded rectangle, 0 the image as it is.
 */
public class EaseAvatarOptions {

    private int avatarShape;

    public int getAvatarShape() {
        return avatarShape;
    }

    public void setAvatarShape(int avatarShape) {
        this.avatarShape = avatarShape;
    }
}
