/*
 * Declares a single boolean query, isAvailable, for implementing classes to answer.
 */
package com.pririvan.totalk.util;

public interface Condition {
    public boolean isAvailable();
}
