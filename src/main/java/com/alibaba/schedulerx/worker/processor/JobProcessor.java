package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

/**
 * Runs one task: preProcess, process, postProcess in turn; kill stops a running task.
 */
public interface JobProcessor {

    void preProcess(JobContext context) throws Exception;

    /**
     * Returns the task's status and an optional result text.
     */
    ProcessResult process(JobContext context) throws Exception;

    void postProcess(JobContext context) throws Exception;

    void kill(JobContext context);
}
