package com.hyphenate;

/**
 * Stand-in for the Hyphenate chat SDK's EMGroupChangeListener: only its type is named (listeners/).
 */
public interface EMGroupChangeListener {
}
