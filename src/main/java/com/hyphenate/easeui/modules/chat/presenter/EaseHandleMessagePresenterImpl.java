package com.hyphenate.easeui.modules.chat.presenter;

/**
 * The chat screen's message sender. MSG_VER_1 is the "ver" attribute of text sent in the app's
 * encoded form (Base64, then ciphered with the sender's IM name).
 */
public class EaseHandleMessagePresenterImpl {

    public static final int MSG_VER_1 = 1;
}
