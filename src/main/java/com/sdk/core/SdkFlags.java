/*
 * Holds one constant debug switch, fixed at false.
 */
package com.sdk.core;

public final class SdkFlags {
    public static final Boolean DEBUG = Boolean.FALSE;
}
