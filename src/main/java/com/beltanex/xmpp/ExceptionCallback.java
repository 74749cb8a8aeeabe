package com.beltanex.xmpp;

/**
 * A generic callback for Exceptions.
 */
public interface ExceptionCallback {

    /**
     * Hands an exception to the implementer for handling; nothing is returned.
     */
    public void processException(Exception exception);

}
