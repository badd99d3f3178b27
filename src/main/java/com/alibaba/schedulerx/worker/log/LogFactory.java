/*
 * Wraps an slf4j logger named after the given class in the worker's Logger.
 */
package com.alibaba.schedulerx.worker.log;

public class LogFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
