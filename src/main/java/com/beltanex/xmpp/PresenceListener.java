/*
 * Single-method callback interface that hands a Presence to processPresence.
 */
package com.beltanex.xmpp;

import com.beltanex.xmpp.packet.Presence;

public abstract interface PresenceListener {
	public abstract void processPresence(Presence presence);
}
