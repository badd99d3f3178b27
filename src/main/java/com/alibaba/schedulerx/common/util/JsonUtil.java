/*
 * Parses JSON text into an instance of the given class with fastjson.
 */
package com.alibaba.schedulerx.common.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
