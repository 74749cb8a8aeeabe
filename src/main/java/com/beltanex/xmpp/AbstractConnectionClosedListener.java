package com.beltanex.xmpp;

/**
 * Routes both normal and error closes into connectionTerminated. The close callbacks are final, so
 * subclasses cannot tell them apart, and the error is dropped.
 */
public abstract class AbstractConnectionClosedListener extends
		AbstractConnectionListener {

	/**
	 * Invoked when the connection closes. If you want to process on this one,
	 * implements the connectionTerminated method. Note that is is implemented
	 * by this class as final, that's what makes it a ConnectionClosedListener.
	 */
	@Override
	public final void connectionClosed() {
		connectionTerminated();
	}

	/**
	 * Handles connection closed on error. If you want to process on this one,
	 * implements the connectionTerminated method. Note that is is implemented
	 * by this class as final, that's what makes it a ConnectionClosedListener.
	 * 
	 * @param e
	 *            The error that caused the connection to close.
	 */
	@Override
	public final void connectionClosedOnError(Exception e) {

		connectionTerminated();
	}

	/**
	 * Method to implement to handle connection shutdown
	 */
	public abstract void connectionTerminated();
}
