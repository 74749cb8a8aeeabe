package com.hyphenate;

/**
 * Stand-in for the Hyphenate chat SDK's EMConnectionListener (a type named by listeners/).
 */
public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int errorCode);
}
