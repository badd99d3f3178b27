package com.taobao.spas.sdk.client;

public class Constants {
    /**
     * This SDK's version.
     */
    public static final String VERSION = "1.0.0";
}
