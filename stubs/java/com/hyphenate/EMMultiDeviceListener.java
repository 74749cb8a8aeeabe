package com.hyphenate;

/**
 * Stand-in for the Hyphenate chat SDK's EMMultiDeviceListener: only its type is named (listeners/).
 */
public interface EMMultiDeviceListener {
}
