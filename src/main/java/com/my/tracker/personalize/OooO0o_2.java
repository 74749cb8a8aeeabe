/*
 * Declares an empty final class with no fields or methods.
 */
package com.my.tracker.personalize;

public final class OooO0o_2 {

}
