/*
 * Holds the source name that StartApp reward callbacks report to listeners.
 */
package com.pririvan.tkmob.adsource.startapp;

public class StartAppConfig {

  public static String NAME = "startapp";
}
