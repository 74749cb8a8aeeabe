/*
 * Wraps fastjson parsing of server responses into view objects; the two typed helpers delegate to
 * parseJson.
 */
package com.pririvan.totalk.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.vo.DeviceGetVO;
import com.pririvan.totalk.vo.ResultVO;

/**
 * @Description: 解析vo
 */
public class VoParser {

    @Nullable
    public static DeviceGetVO parseDeviceGetVO(String raw) {
        return parseJson(raw, DeviceGetVO.class);
    }

    @Nullable
    public static ResultVO parseResultVO(String raw) {
        return parseJson(raw, ResultVO.class);
    }

    @Nullable
    public static <T> T parseJson(String raw, Class<T> clazz) {
        // Returns null for null or empty input and for any exception thrown while parsing, logging
        // the target class, so callers must handle null in every failure case.
        if (TextUtils.isEmpty(raw)) {
            return null;
        }

        try {
            return JSON.parseObject(raw, clazz);
        } catch (Exception e) {
            AppLog.error("getVO [" + clazz + "] error: " + e.getMessage());
            return null;
        }
    }
}
