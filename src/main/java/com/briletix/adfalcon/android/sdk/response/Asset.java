/*
 * Base type for native ad assets; each subclass reports a short type string from getType.
 */
package com.briletix.adfalcon.android.sdk.response;

public abstract class Asset {
	public abstract String getType(); 
}
