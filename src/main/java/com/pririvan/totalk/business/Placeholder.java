/*
 * Declares an empty class with no members.
 */
package com.pririvan.totalk.business;

public class Placeholder {
}
