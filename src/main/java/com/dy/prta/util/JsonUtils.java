/*
 * Shares one Gson instance, created when the class loads, with every caller.
 */
package com.dy.prta.util;

import com.google.gson.Gson;

/**
 * Json辅助类
 *
 */
public class JsonUtils {
    private final static Gson gson = new Gson();

    /**
     * 获取gson对象
     */
    public static Gson getGson(){
        return gson;
    }
}
