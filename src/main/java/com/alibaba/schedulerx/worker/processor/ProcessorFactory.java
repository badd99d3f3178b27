package com.alibaba.schedulerx.worker.processor;

/**
 * Processors of the job types that are not java; null for a type this worker cannot run.
 */
public class ProcessorFactory {

    public static JobProcessor create(String jobType) {
        // Case-insensitive, so "SHELL" also matches; a null jobType returns null.
        if ("shell".equalsIgnoreCase(jobType)) {
            return new ShellProcessor();
        }
        return null;
    }
}
