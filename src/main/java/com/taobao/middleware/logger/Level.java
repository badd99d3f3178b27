package com.taobao.middleware.logger;

/**
 * Log levels a logging backend is set to through ActivateOption.
 */
public enum Level {
    /**
     * Ordered from most to least detail; OFF turns logging off.
     */
    DEBUG, INFO, WARN, ERROR, OFF
}
