/*
 * Stand-in for SmartRefreshLayout 1.x (package com.scwang.smartrefresh), which no registry serves
 * for AndroidX: only the members the app calls.
 */
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

/** Makes the header of every refresh layout that names none. */
public interface DefaultRefreshHeaderCreator {
    RefreshHeader createRefreshHeader(Context context, RefreshLayout layout);
}
