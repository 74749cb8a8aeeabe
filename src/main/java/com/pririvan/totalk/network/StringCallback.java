/*
 * Checks resultCode with the same envelope parsing as JsonCallback but passes the raw result
 * string to onSuccess; a failing code becomes an ApiException with the server's code and message.
 */
package com.pririvan.totalk.network;

import android.content.Context;

import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.vo.ResultVO;

public class StringCallback extends BaseCallback{

    protected StringCallback(Context mContext) {
        super(mContext);
    }

    @Override
    void parseResponse(String json) {
        ResultVO resultVo = VoParser.parseResultVO(json);
        if (resultVo.isSuccess()) {
            onSuccess(resultVo.getResult());
        } else {
            onError(new ApiException(resultVo.getResultCode(), resultVo.getResultMsg()));
        }
    }
}
