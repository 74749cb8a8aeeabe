/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.pririvan.totalk.push;

public class EmptyPushHolder {}
