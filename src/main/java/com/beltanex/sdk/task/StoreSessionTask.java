package com.beltanex.sdk.task;

import com.beltanex.sdk.engine.SdkConfig;

/**
 * Writes four session values into SdkConfig with no network call, then reports success. This task
 * has no failure path.
 */
class StoreSessionTask extends BaseTask {

    private String mediaServerToken;
    private String userAgent;
    private String deviceModel;
    private String appVersion;

    StoreSessionTask(int taskId, TaskListener listener, String mediaServerToken, String userAgent,
                     String deviceModel, String appVersion) {
        super(taskId, listener);

        this.mediaServerToken = mediaServerToken;
        this.userAgent = userAgent;
        this.deviceModel = deviceModel;
        this.appVersion = appVersion;
    }

    @Override
    void execute() {

        // Values are stored as given, including null.
        SdkConfig.mediaServerToken = this.mediaServerToken;
        SdkConfig.userAgent = this.userAgent;
        SdkConfig.deviceModel = this.deviceModel;
        SdkConfig.appVersion = this.appVersion;

        notifySuccess();
    }
}
