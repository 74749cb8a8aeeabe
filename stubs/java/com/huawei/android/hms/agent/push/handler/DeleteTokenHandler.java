package com.huawei.android.hms.agent.push.handler;

/**
 * Stand-in for the HMS Agent's token deletion callback (see HMSAgent).
 */
public interface DeleteTokenHandler {
    void onResult(int rtnCode);
}
