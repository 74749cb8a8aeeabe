package com.hyphenate.easeui.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class JsonUtil {
    /**
     * Reads a value by a dotted path such as "list[0].video.url", where "[n]" picks an array element.
     */
    public static String getJsonValue(String json, String param) {
        if (TextUtils.isEmpty(json) || TextUtils.isEmpty(param)) {
            return "";
        }
        if (param.contains(".")) {
            String[] strs = param.split("\\.");
            for (String s : strs) {
                if (s.contains("[")) {
                    String arrayStr = UrlUtil.getSubString(s, "[", "]");
                    int index = Integer.parseInt(arrayStr);
                    s = s.substring(0,s.indexOf("["));
                    JSONArray jsonArray = JSON.parseObject(json).getJSONArray(s);
                    json = jsonArray.getString(index);
                } else {
                    json = JSON.parseObject(json).getString(s);
                }
            }
            return json;
        } else {
            if (param.contains("[")) {
                String arrayStr = UrlUtil.getSubString(param, "[", "]");
                int index = Integer.parseInt(arrayStr);
                param = param.substring(0,param.indexOf("["));
                JSONArray jsonArray = JSON.parseObject(json).getJSONArray(param);
                return jsonArray.getString(index);
            } else {
                return JSON.parseObject(json).getString(param);
            }
        }
    }
}
