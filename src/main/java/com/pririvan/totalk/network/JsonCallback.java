/*
 * Unwraps the server's result envelope: for a successful resultCode, fastjson parses the result
 * field into beanClass and passes it to onSuccess(T); a failing code becomes an ApiException with
 * the server's code and message.
 */
package com.pririvan.totalk.network;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.vo.ResultVO;

public class JsonCallback<T> extends BaseCallback {

    private Class<T> beanClass;

    protected JsonCallback(Context mContext, Class<T> beanClass) {
        super(mContext);
        this.beanClass = beanClass;
    }

    @Override
    void parseResponse(String json) {
        ResultVO resultVo = VoParser.parseResultVO(json);
        if (resultVo.isSuccess()) {
            T bean = JSON.parseObject(resultVo.getResult(), beanClass);
            // A result that parses to null is reported as request_failed instead of being passed
            // on.
            if (bean != null) {
                onSuccess(bean);
            } else {
                onError(new ApiException(mContext.getString(R.string.request_failed)));
            }
        } else {
            onError(new ApiException(resultVo.getResultCode(), resultVo.getResultMsg()));
        }
    }


    public void onSuccess(T data) {
    }
}
