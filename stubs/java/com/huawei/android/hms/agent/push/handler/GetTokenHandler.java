// Stand-in for the Huawei HMS Agent's GetTokenHandler.
package com.huawei.android.hms.agent.push.handler;

import com.huawei.hms.support.api.push.TokenResult;

public interface GetTokenHandler {
    void onResult(int rtnCode, TokenResult tokenResult);
}
