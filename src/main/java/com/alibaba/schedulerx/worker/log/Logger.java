package com.alibaba.schedulerx.worker.log;

/**
 * The worker's logger over slf4j: {} placeholders, and a trailing Throwable is logged with its trace.
 */
public class Logger {
    private final org.slf4j.Logger logger;

    /**
     * Package-private: loggers come from LogFactory.
     */
    Logger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void error(Throwable t) {
        // The throwable's message may be null; the trace is logged anyway.
        logger.error(t.getMessage(), t);
    }
}
