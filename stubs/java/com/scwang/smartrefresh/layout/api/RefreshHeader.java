/*
 * Stand-in for SmartRefreshLayout 1.x (package com.scwang.smartrefresh), which no registry serves
 * for AndroidX: only the members the app calls.
 */
package com.scwang.smartrefresh.layout.api;

/** A view shown above the content while pulling to refresh. */
public interface RefreshHeader {
}
