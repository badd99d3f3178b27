/*
 * Writes a task's log lines to the worker's own log, tagged with the task's uniqueId, at info
 * level, or at error level when a throwable is given.
 */
package com.alibaba.schedulerx.worker.logcollector;

import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

/**
 * Collects a task's log lines under its uniqueId.
 */
public class LogCollector {
    private static final Logger LOGGER = LogFactory.getLogger(LogCollector.class);

    public void collect(String uniqueId, String message) {
        LOGGER.info("[{}] {}", uniqueId, message);
    }

    public void collect(String uniqueId, String message, Throwable t) {
        // The throwable follows the arguments for both placeholders, so slf4j logs it with its
        // stack trace.
        LOGGER.error("[{}] {}", uniqueId, message, t);
    }
}
