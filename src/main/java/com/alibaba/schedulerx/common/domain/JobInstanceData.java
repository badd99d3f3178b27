package com.alibaba.schedulerx.common.domain;

/**
 * Data an upstream job instance hands to the job that follows it.
 */
public class JobInstanceData {
    /**
     * Both fields are set only by the constructor and never change.
     */
    private final String jobName;
    private final String data;

    public JobInstanceData(String jobName, String data) {
        this.jobName = jobName;
        this.data = data;
    }

    public String getJobName() {
        return jobName;
    }

    public String getData() {
        return data;
    }
}
