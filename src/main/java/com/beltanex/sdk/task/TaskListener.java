/*
 * Receives the result of a task, identified by its numeric id.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;

public interface TaskListener {

    void onTaskSuccess(int taskId, BaseTask task);

    void onTaskError(int taskId, FYError error);
}
