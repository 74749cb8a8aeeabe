/*
 * Stand-in for SmartRefreshLayout 1.x (package com.scwang.smartrefresh), which no registry serves
 * for AndroidX: only the members the app calls.
 */
package com.scwang.smartrefresh.layout.constant;

/** How a header or footer moves while it shows. */
public enum SpinnerStyle {
    Translate
}
