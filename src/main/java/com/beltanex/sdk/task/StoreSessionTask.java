/*
 * Copies a caller-supplied VOS id and password, SIP callee and call id straight into SdkConfig,
 * with no network request, then signals success through BaseTask.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.engine.SdkConfig;

class StoreSessionTask extends BaseTask {

    private String vosUserId;
    private String vosUserPwd;
    private String callee;
    private String callId;

    StoreSessionTask(int taskId, TaskListener listener, String vosUserId, String vosUserPwd,
                     String callee, String callId) {
        super(taskId, listener);

        this.vosUserId = vosUserId;
        this.vosUserPwd = vosUserPwd;
        this.callee = callee;
        this.callId = callId;
    }

    @Override
    void execute() {

        SdkConfig.vosUserId = this.vosUserId;
        SdkConfig.vosUserPwd = this.vosUserPwd;
        SdkConfig.sipCallee = this.callee;
        SdkConfig.callId = this.callId;

        // execute has no failure path, so the listener only ever receives onTaskSuccess from this
        // task.
        notifySuccess();
    }
}
