package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

/**
 * The base that user processors extend: only process is required, the other steps do nothing
 * unless overridden.
 */
public abstract class JavaProcessor implements JobProcessor {

    @Override
    public void preProcess(JobContext context) throws Exception {
    }

    @Override
    public void postProcess(JobContext context) throws Exception {
    }

    /**
     * Does nothing, so a running process goes on unless a subclass stops it.
     */
    @Override
    public void kill(JobContext context) {
    }
}
