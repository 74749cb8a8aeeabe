/*
 * Parses the response envelope with VoParser and, on success, uses fastjson to turn its result
 * field into an object of type, which goes to onBodyParsed.
 */
package com.pririvan.totalk.http;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.vo.ResultVO;

public class ObjectHttpCallback<T> extends BaseHttpCallback {
    private Class<T> type;

    public ObjectHttpCallback(Class<T> clazz) {
        type = clazz;
    }

    public void onBodyParsed(T result){

    }
    @Override
    public void parseResult(String result) {
        ResultVO resultVO = VoParser.parseResultVO(result);
        if (resultVO.isSuccess()) {

            T t = JSON.parseObject(resultVO.getResult(), type);
            if (t != null) {
                onBodyParsed(t);
            } else {
                // A null from parseObject is reported as a generic request failure instead of
                // reaching onBodyParsed.
                onFailure(new ApiResultException(App.instance().getString(R.string.request_failed)));
            }
        } else {
            // Server failures keep the envelope's code and message.
            onFailure(new ApiResultException(resultVO.getResultCode(), resultVO.getResultMsg()));
        }
    }
}
