package com.alibaba.schedulerx.worker.util;

import java.lang.management.ManagementFactory;

/**
 * The worker's id: this JVM's pid@host, the same for every report the worker sends.
 */
public class WorkerIdGenerator {
    /**
     * Read once when the class loads, so every report carries the same id.
     */
    private static final String WORKER_ID = ManagementFactory.getRuntimeMXBean().getName();

    public static String get() {
        return WORKER_ID;
    }
}
