package com.hyphenate.chat;

/**
 * Stand-in for the Hyphenate chat SDK's EMMessageBody: the content of an EMMessage.
 */
public abstract class EMMessageBody {
}
