/*
 * Single-method callback interface that hands an XMPPConnection to connectionCreated.
 */
package com.beltanex.xmpp;

public abstract interface ConnectionCreationListener {
	public abstract void connectionCreated(XMPPConnection connection);
}
