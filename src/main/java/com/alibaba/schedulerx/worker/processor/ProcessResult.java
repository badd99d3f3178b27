/*
 * Immutable outcome of a processor's run: a status plus optional result text.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;

public class ProcessResult {
    private final InstanceStatus status;
    private final String result;

    /**
     * true gives SUCCESS and false gives FAILED; RUNNING can only come from the constructors that
     * take a status.
     */
    public ProcessResult(boolean success) {
        this(success ? InstanceStatus.SUCCESS : InstanceStatus.FAILED);
    }

    public ProcessResult(InstanceStatus status) {
        // The result text is left null.
        this(status, null);
    }

    public ProcessResult(InstanceStatus status, String result) {
        this.status = status;
        this.result = result;
    }

    public InstanceStatus getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // For example, new ProcessResult(true) prints ProcessResult{status=SUCCESS, result=null}.
        return "ProcessResult{status=" + status + ", result=" + result + "}";
    }
}
