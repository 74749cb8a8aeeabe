package com.beltanex.xmpp;

/**
 * Deprecated; use {@link StanzaListener}.
 */
@Deprecated
public interface PacketListener extends StanzaListener {

}
