/*
 * Turns a master's start-container protobuf request into a JobContext through its builder. Fields
 * every request carries are copied directly. Optional fields are copied only when their has-check
 * is true, so unset ones keep the builder's own values. The task payload is Hessian-decoded, and a
 * ShardingTask also supplies the shard id and parameter.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.domain.JobInstanceData;
import com.alibaba.schedulerx.common.util.HessianUtil;
import com.alibaba.schedulerx.protocol.Common;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Lists;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.domain.ShardingTask;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;

public class ContanerUtil {

    /**
     * Throws IOException when the Hessian task bytes cannot be decoded. Every other field is a
     * plain copy.
     */
    public static JobContext convert2JobContext(Worker.MasterStartContainerRequest request) throws IOException {
        JobContext.JobContextBuilder contextBuilder = JobContext.newBuilder();
        contextBuilder.setJobId(request.getJobId());
        contextBuilder.setJobInstanceId(request.getJobInstanceId());
        contextBuilder.setTaskId(request.getTaskId());
        // Schedule and data times are wrapped as Joda DateTime values built from the request
        // fields.
        contextBuilder.setScheduleTime(new DateTime(request.getScheduleTime()));
        contextBuilder.setDataTime(new DateTime(request.getDataTime()));
        contextBuilder.setExecuteMode(request.getExecuteMode());
        contextBuilder.setJobType(request.getJobType());
        contextBuilder.setContent(request.getContent());
        contextBuilder.setJobParameters(request.getParameters());
        contextBuilder.setInstanceParameters(request.getInstanceParameters());
        contextBuilder.setUser(request.getUser());
        // The instance master's Akka path becomes the task master actor path that the context
        // exposes.
        contextBuilder.setTaskMasterActorPath(request.getInstanceMasterAkkaPath());
        contextBuilder.setGroupId(request.getGroupId());
        contextBuilder.setMaxAttempt(request.getMaxAttempt());
        contextBuilder.setAttempt(request.getAttempt());

        // Each optional field below is guarded by its has-method, so the builder only receives
        // values the master actually set.
        if (request.hasTaskName()) {
            contextBuilder.setTaskName(request.getTaskName());
        }
        if (request.hasTask()) {
            // The task arrives as Hessian-serialized bytes and is stored as a generic Object. Only
            // a ShardingTask is inspected further.
            Object obj = HessianUtil.toObject(request.getTask().toByteArray());
            contextBuilder.setTask(obj);
            if (obj instanceof ShardingTask) {
                ShardingTask shardingTask = (ShardingTask) obj;
                contextBuilder.setShardingId(shardingTask.getId());
                contextBuilder.setShardingParameter(shardingTask.getParameter());
            }
        }
        if (request.hasTaskMaxAttempt()) {
            contextBuilder.setTaskMaxAttempt(request.getTaskMaxAttempt());
        }
        if (request.hasTaskAttemptInterval()) {
            contextBuilder.setTaskAttemptInterval(request.getTaskAttemptInterval());
        }
        // Each upstream entry becomes a JobInstanceData of job name and data. With no upstream
        // entries, an empty list is still set rather than leaving the field unset.
        List<Common.UpstreamData> upstreamProtoDatas = request.getUpstreamDataList();
        List<JobInstanceData> upstreamDatas = Lists.newArrayList();
        for (Common.UpstreamData upstreamData : upstreamProtoDatas) {
            upstreamDatas.add(new JobInstanceData(upstreamData.getJobName(), upstreamData.getData()));
        }
        contextBuilder.setUpstreamData(upstreamDatas);
        if (request.hasWfInstanceId()) {
            contextBuilder.setWfInstanceId(request.getWfInstanceId());
        }
        if (request.hasSerialNum()) {
            contextBuilder.setSerialNum(request.getSerialNum());
        }
        if(request.hasJobName()) {
            contextBuilder.setJobName(request.getJobName());
        }
        return contextBuilder.build();
    }

}
