package com.yanzhenjie.album;

/**
 * Stand-in for the Album library's Action: hears the outcome of a pick.
 */
public interface Action<T> {

    void onAction(T result);
}
