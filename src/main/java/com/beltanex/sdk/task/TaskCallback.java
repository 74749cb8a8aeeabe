/*
 * FetchConfigTask uses this callback to report the BaseTask it carries as finished, or as failed
 * with an FYError.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;

//外部异步任务回调接口
interface TaskCallback {
    void onTaskFinished(BaseTask task);
    void onTaskFailed(BaseTask task, FYError error);
}
