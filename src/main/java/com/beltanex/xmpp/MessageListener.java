/*
 * Single-method callback interface that hands a Message to processMessage.
 */
package com.beltanex.xmpp;

import com.beltanex.xmpp.packet.Message;

public abstract interface MessageListener {
	public abstract void processMessage(Message message);
}
