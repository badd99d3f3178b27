/*
 * Hands out one LogCollector, created when this class loads and shared by all callers.
 */
package com.alibaba.schedulerx.worker.logcollector;

public class LogCollectorFactory {
    private static final LogCollector INSTANCE = new LogCollector();

    public static LogCollector get() {
        return INSTANCE;
    }
}
