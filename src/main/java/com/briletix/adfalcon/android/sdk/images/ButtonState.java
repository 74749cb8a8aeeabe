/*
 * Two states for button icons; IconLoader appends the constant name to a resource name.
 */
package com.briletix.adfalcon.android.sdk.images;

public enum ButtonState {
	normal, disable;
}
