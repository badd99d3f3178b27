/*
 * Carries one task's details from the master's start request to the processor that runs it. A
 * JobContextBuilder writes each field straight into the single context it holds, and build returns
 * that same object, so setters called after build still change it. Once built, setTaskAttempt is
 * the only way to change the context. getUniqueId joins the job, instance and task ids into the
 * key that the container pool and kill requests use.
 */
package com.alibaba.schedulerx.worker.domain;

import com.alibaba.schedulerx.common.domain.JobInstanceData;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Everything a processor is told about the task it runs, built from the master's start request.
 */
public class JobContext {
    /**
     * Any field the builder never sets keeps its Java default: 0 for numbers and null for objects.
     */
    private long jobId;
    private long jobInstanceId;
    private long taskId;
    private DateTime scheduleTime;
    private DateTime dataTime;
    private String executeMode;
    private String jobType;
    private String content;
    private String jobParameters;
    private String instanceParameters;
    private String user;
    /**
     * Filled by the builder's setTaskMasterActorPath; despite the different names, both refer to
     * the same value.
     */
    private String instanceMasterActorPath;
    private String groupId;
    private int maxAttempt;
    private int attempt;
    private String taskName;
    private Object task;
    /**
     * Boxed Long, so unlike the long ids it can be null when no sharding id is set.
     */
    private Long shardingId;
    private String shardingParameter;
    private int taskMaxAttempt;
    private int taskAttemptInterval;
    /**
     * The only field with a public setter on the context itself, so it can change after build.
     */
    private int taskAttempt;
    private List<JobInstanceData> upstreamData;
    private long wfInstanceId;
    private long serialNum;
    private String jobName;

    /**
     * Each builder fills exactly one context, so a second call to build returns the same object as
     * the first.
     */
    public static JobContextBuilder newBuilder() {
        return new JobContextBuilder();
    }

    /**
     * Recomputed from the three ids on every call.
     */
    public String getUniqueId() {
        return uniqueId(jobId, jobInstanceId, taskId);
    }

    /**
     * Joins the ids with underscores: ids 7, 42 and 3 give 7_42_3. A negative id keeps its minus
     * sign, so 7, -42 and 3 give 7_-42_3.
     */
    public static String uniqueId(long jobId, long jobInstanceId, long taskId) {
        return jobId + "_" + jobInstanceId + "_" + taskId;
    }

    public long getJobId() {
        return jobId;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }

    public long getTaskId() {
        return taskId;
    }

    public DateTime getScheduleTime() {
        return scheduleTime;
    }

    public DateTime getDataTime() {
        return dataTime;
    }

    public String getExecuteMode() {
        return executeMode;
    }

    public String getJobType() {
        return jobType;
    }

    public String getContent() {
        return content;
    }

    public String getJobParameters() {
        return jobParameters;
    }

    public String getInstanceParameters() {
        return instanceParameters;
    }

    public String getUser() {
        return user;
    }

    public String getInstanceMasterActorPath() {
        return instanceMasterActorPath;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getMaxAttempt() {
        return maxAttempt;
    }

    public int getAttempt() {
        return attempt;
    }

    public String getTaskName() {
        return taskName;
    }

    public Object getTask() {
        return task;
    }

    public Long getShardingId() {
        return shardingId;
    }

    public String getShardingParameter() {
        return shardingParameter;
    }

    public int getTaskMaxAttempt() {
        return taskMaxAttempt;
    }

    public int getTaskAttemptInterval() {
        return taskAttemptInterval;
    }

    public int getTaskAttempt() {
        return taskAttempt;
    }

    /**
     * Changes the context in place, so every holder of this context sees the new attempt count.
     */
    public void setTaskAttempt(int taskAttempt) {
        this.taskAttempt = taskAttempt;
    }

    /**
     * Returns the stored list itself, so changes made to it show through this context.
     */
    public List<JobInstanceData> getUpstreamData() {
        return upstreamData;
    }

    public long getWfInstanceId() {
        return wfInstanceId;
    }

    public long getSerialNum() {
        return serialNum;
    }

    public String getJobName() {
        return jobName;
    }

    public static class JobContextBuilder {
        private final JobContext context = new JobContext();

        public void setJobId(long jobId) {
            context.jobId = jobId;
        }

        public void setJobInstanceId(long jobInstanceId) {
            context.jobInstanceId = jobInstanceId;
        }

        public void setTaskId(long taskId) {
            context.taskId = taskId;
        }

        public void setScheduleTime(DateTime scheduleTime) {
            context.scheduleTime = scheduleTime;
        }

        public void setDataTime(DateTime dataTime) {
            context.dataTime = dataTime;
        }

        public void setExecuteMode(String executeMode) {
            context.executeMode = executeMode;
        }

        public void setJobType(String jobType) {
            context.jobType = jobType;
        }

        public void setContent(String content) {
            context.content = content;
        }

        public void setJobParameters(String jobParameters) {
            context.jobParameters = jobParameters;
        }

        public void setInstanceParameters(String instanceParameters) {
            context.instanceParameters = instanceParameters;
        }

        public void setUser(String user) {
            context.user = user;
        }

        /**
         * Stores into instanceMasterActorPath, which is read back with getInstanceMasterActorPath.
         */
        public void setTaskMasterActorPath(String taskMasterActorPath) {
            context.instanceMasterActorPath = taskMasterActorPath;
        }

        public void setGroupId(String groupId) {
            context.groupId = groupId;
        }

        public void setMaxAttempt(int maxAttempt) {
            context.maxAttempt = maxAttempt;
        }

        public void setAttempt(int attempt) {
            context.attempt = attempt;
        }

        public void setTaskName(String taskName) {
            context.taskName = taskName;
        }

        public void setTask(Object task) {
            context.task = task;
        }

        public void setShardingId(Long shardingId) {
            context.shardingId = shardingId;
        }

        public void setShardingParameter(String shardingParameter) {
            context.shardingParameter = shardingParameter;
        }

        public void setTaskMaxAttempt(int taskMaxAttempt) {
            context.taskMaxAttempt = taskMaxAttempt;
        }

        public void setTaskAttemptInterval(int taskAttemptInterval) {
            context.taskAttemptInterval = taskAttemptInterval;
        }

        /**
         * Keeps the caller's list object rather than a copy.
         */
        public void setUpstreamData(List<JobInstanceData> upstreamData) {
            context.upstreamData = upstreamData;
        }

        public void setWfInstanceId(long wfInstanceId) {
            context.wfInstanceId = wfInstanceId;
        }

        public void setSerialNum(long serialNum) {
            context.serialNum = serialNum;
        }

        public void setJobName(String jobName) {
            context.jobName = jobName;
        }

        /**
         * Returns the builder's own context, not a copy.
         */
        public JobContext build() {
            return context;
        }
    }
}
