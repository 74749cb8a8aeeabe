package com.pririvan.totalk.chat.common.enums;

/**
 * The state of a Resource: loading, done, or failed.
 */
public enum ResourceStatus {
    LOADING, SUCCESS, ERROR
}
