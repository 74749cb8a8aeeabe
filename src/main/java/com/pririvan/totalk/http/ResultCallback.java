/*
 * Hands the envelope's result text to onSuccess when VoParser reports success; otherwise it passes
 * the envelope's code and message to onFailure.
 */
package com.pririvan.totalk.http;

import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.vo.ResultVO;

public class ResultCallback extends BaseHttpCallback{

    @Override
    public void parseResult(String result) {
        ResultVO resultVO = VoParser.parseResultVO(result);
        if (resultVO.isSuccess()) {
            onSuccess(resultVO.getResult());
        } else {
            onFailure(new ApiResultException(resultVO.getResultCode(), resultVO.getResultMsg()));
        }
    }
}
