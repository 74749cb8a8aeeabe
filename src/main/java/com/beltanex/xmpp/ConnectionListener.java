/*
 * Callback interface for a connection's lifecycle: connect, authentication with a resumed flag,
 * normal or error close, and reconnection progress.
 */
package com.beltanex.xmpp;

public abstract interface ConnectionListener {

	public abstract void connected(XMPPConnection connection);

	public abstract void authenticated(XMPPConnection connection, boolean resumed);

	public abstract void connectionClosed();

	public abstract void connectionClosedOnError(Exception e);

	public abstract void reconnectionSuccessful();

	public abstract void reconnectingIn(int seconds);

	public abstract void reconnectionFailed(Exception e);

}
