/*
 * Reads the DIAMOND_DEFAULT_TENANT system property once, when the class loads, and returns it, or
 * an empty string when it is unset.
 */
package com.taobao.diamond.client.impl;

/**
 * 因为sdk暴露给用户的ConfigService初始化方法都不带命名空间，故而提供JVM参数来设置默认命名空间
 * eg: -DDIAMOND_DEFAULT_TENANT=tenant_1 ，则sdk获取ConfigService实例时默认调用带命名空间的方法，且命名空间参数的值为tenant_1
 */
public class TenantUtil {
    static String defaultTenant = "";
    static {
        defaultTenant = System.getProperty("DIAMOND_DEFAULT_TENANT", "");
    }
    public static String getDefaultTenant() {
        return defaultTenant;
    }
}
