/*
 * Kinds of action that handlers report to UrlActionListener.onActionHandled.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

public enum ActionCategory {
  MEDIA_PLAYER,
  BROWSER,
  MARKET,
  CUSTOM_INTENT,
  SCHEME
}
