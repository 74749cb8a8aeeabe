/*
 * Immutable value made only through three factories. success carries data with code 0, error
 * carries a code and message with null data, and loading may carry partial data.
 */
package com.pririvan.totalk.chat.common.net;

import com.pririvan.totalk.chat.common.enums.ResourceStatus;

/**
 * A result of the chat view models: its status, the data, and on error a code and message.
 */
public class Resource<T> {

    /**
     * Callers branch on status; success and loading both use code 0, so code alone cannot tell
     * them apart.
     */
    public final ResourceStatus status;
    public final T data;
    public final int code;
    /**
     * Non-null only when error was given a message.
     */
    private final String message;

    private Resource(ResourceStatus status, T data, int code, String message) {
        this.status = status;
        this.data = data;
        this.code = code;
        this.message = message;
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(ResourceStatus.SUCCESS, data, 0, null);
    }

    public static <T> Resource<T> error(int code, String message) {
        return new Resource<>(ResourceStatus.ERROR, null, code, message);
    }

    public static <T> Resource<T> loading(T data) {
        return new Resource<>(ResourceStatus.LOADING, data, 0, null);
    }

    public String getMessage() {
        return message;
    }
}
