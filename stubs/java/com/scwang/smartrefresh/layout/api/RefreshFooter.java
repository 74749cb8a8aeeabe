/*
 * Stand-in for SmartRefreshLayout 1.x (package com.scwang.smartrefresh), which no registry serves
 * for AndroidX: only the members the app calls.
 */
package com.scwang.smartrefresh.layout.api;

/** A view shown below the content while loading more. */
public interface RefreshFooter {
}
