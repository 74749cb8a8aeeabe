package com.huawei.android.hms.agent.push.handler;

import com.huawei.hms.support.api.push.TokenResult;

/**
 * Stand-in for the HMS Agent's token request callback (see HMSAgent): the request's return code,
 * 0 when the request was taken.
 */
public interface GetTokenHandler {
    void onResult(int rtnCode, TokenResult result);
}
