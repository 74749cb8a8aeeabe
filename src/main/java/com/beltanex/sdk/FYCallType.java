/*
 * Process-wide record of the current call kind, held as one of the int constants in an
 * AtomicInteger so that every thread sees the latest value; it starts as IDLE.
 */
package com.beltanex.sdk;

import java.util.concurrent.atomic.AtomicInteger;

public class FYCallType {
	
	public static final int IDLE = 1;
	public static final int NETWORK = 2;
	public static final int DIRECT = 3;
	public static final int INCOMING = 4;
	public static final int CONFERENCE = 5;
	private static AtomicInteger currentType = new AtomicInteger(1);
	
	private FYCallType() {}
	
	public static int get() {
		return currentType.get();
	}
	
	public static void set(int type) {
		currentType.getAndSet(type);
	}
	
	/**
	 * Returns the constant's name for logging, or UNKNOWN for any other value.
	 */
	public static String string() {
		String value = "UNKNOWN";
		
		switch (get()) {
		case IDLE:
			value = "IDLE";
			break;

		case NETWORK:
			value = "NETWORK";
			break;
			
		case DIRECT:
			value = "DIRECT";
			break;
		case INCOMING:
			value = "INCOMING";
			break;
		case CONFERENCE:
			value = "CONFERENCE";
			break;	
		default:
			break;
		}
		return value;
		
	}
}
