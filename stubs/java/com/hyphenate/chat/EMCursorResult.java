package com.hyphenate.chat;

import java.util.List;

/**
 * Stand-in for the Hyphenate chat SDK's EMCursorResult: one page of results.
 */
public class EMCursorResult<T> {

    private final List<T> data;

    EMCursorResult(List<T> data) {
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }
}
