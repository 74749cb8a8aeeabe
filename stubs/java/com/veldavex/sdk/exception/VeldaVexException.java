package com.veldavex.sdk.exception;

/*
 * Stand-in for the VeldaVex SDK's exception: a failed request, its message read by sdk/WallApi.
 */
public class VeldaVexException extends Exception {

    public VeldaVexException(String message) {
        super(message);
    }
}
