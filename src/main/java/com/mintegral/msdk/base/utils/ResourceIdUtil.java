/*
 * Resolves a resource id from a name and type, looking it up under the SDK context's package name
 * or, failing that, the given context's package, and returns -1 whenever no package or context is
 * available or an exception occurs.
 */
package com.mintegral.msdk.base.utils;

import android.content.Context;

import sdk.core.controller.context.ContextHolder;

/**
 * 获取资源id工具类
 */
public final class ResourceIdUtil {

    public static int getResourceId(Context context, String resName, String resType) {
        try {
            String packageName = "";
            try {
                packageName = ContextHolder.SdkContext.getInstance().getPackageName();
            } catch (Exception e) {
                LogUtil.error("ResourceUtil", "MTGSDKContext.getInstance() is null resName:" + resName);
            }

            if (RequestManager.isEmpty(packageName) && context != null) {
                packageName = context.getPackageName();
            }
            if (RequestManager.isEmpty(packageName)) {
                return -1;
            }
            if (context != null) {
                // Without a context there are no Resources to query, so a null context gives -1.
                // getIdentifier itself returns 0 when no resource matches.
                return context.getResources().getIdentifier(resName, resType, packageName);
            }
            return -1;
        } catch (Exception e) {
            LogUtil.error("ResourceUtil", "Resource not found resName:" + resName);
            return -1;
        }
    }
}
