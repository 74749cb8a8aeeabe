package com.briletix.adfalcon.android.sdk.urlactions;

/**
 * Reported to UrlActionListener with each handled action.
 */
public enum OpenTarget {
  IN_APP /* In application */,
  OUT_APP /* outside the application */
}
