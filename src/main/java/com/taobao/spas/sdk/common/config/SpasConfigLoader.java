package com.taobao.spas.sdk.common.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's settings: global ones, and per application ones that win over them for that
 * application. A setting given in neither is read from the JVM's system properties.
 */
public class SpasConfigLoader {
    /**
     * ConcurrentHashMap refuses null keys and values, so a null key, value or appName here throws
     * NullPointerException.
     */
    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<String, String>();
    private static final Map<String, Map<String, String>> APP_PROPERTIES =
            new ConcurrentHashMap<String, Map<String, String>>();

    public static void setProperty(String key, String value) {
        PROPERTIES.put(key, value);
    }

    public static void setAppProperty(String appName, String key, String value) {
        // computeIfAbsent creates an app's map atomically, so concurrent first settings for one
        // app do not lose each other's values.
        APP_PROPERTIES.computeIfAbsent(appName, name -> new ConcurrentHashMap<String, String>()).put(key, value);
    }

    /**
     * Lookup order is the app's value, then the global value, then the system property. The result
     * is null when none has the key.
     */
    public static String getAppProperty(String appName, String key) {
        Map<String, String> appProperties = APP_PROPERTIES.get(appName);
        String value = appProperties == null ? null : appProperties.get(key);
        if (value == null) {
            value = PROPERTIES.get(key);
        }
        return value != null ? value : System.getProperty(key);
    }
}
