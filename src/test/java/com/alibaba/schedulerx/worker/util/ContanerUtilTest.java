/*
 * Tests convert2JobContext on start requests. One request sets every optional field, including a
 * Hessian-serialised ShardingTask and one upstream data entry, and the test checks each field
 * reaches the JobContext. The other sets none and checks those fields stay null, zero or empty.
 * request() holds the fields both tests share.
 */
package com.alibaba.schedulerx.worker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.schedulerx.protocol.Common;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.domain.ShardingTask;
import com.caucho.hessian.io.Hessian2Output;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ContanerUtilTest {

    /**
     * Sets the required fields: ids 7, 70 and 700, schedule time 1000 ms and data time 2000 ms,
     * the sharding execute mode, and a master path.
     */
    private static Worker.MasterStartContainerRequest.Builder request() {
        return Worker.MasterStartContainerRequest.newBuilder()
                .setJobId(7).setJobInstanceId(70).setTaskId(700)
                .setScheduleTime(1000L).setDataTime(2000L)
                .setJobType("java").setContent("{}").setExecuteMode("sharding")
                .setInstanceMasterAkkaPath("akka.tcp://server@127.0.0.1:2552/user/master");
    }

    @Test
    public void convertsShardingTaskUpstreamDataAndOptionalFields() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Hessian2 bytes of a ShardingTask with id 3 and parameter "shard-3". Closing the output
        // flushes them into the array before it is read.
        Hessian2Output output = new Hessian2Output(bytes);
        output.writeObject(new ShardingTask(3L, "shard-3"));
        output.close();

        JobContext context = ContanerUtil.convert2JobContext(request()
                .setTaskName("t3").setTask(ByteString.copyFrom(bytes.toByteArray()))
                .setTaskMaxAttempt(2).setTaskAttemptInterval(5).setSerialNum(9L).setJobName("daily")
                .addUpstreamData(Common.UpstreamData.newBuilder().setJobName("up").setData("42"))
                .build());

        assertEquals("akka.tcp://server@127.0.0.1:2552/user/master", context.getInstanceMasterActorPath());
        // The unique id joins jobId, jobInstanceId and taskId with underscores: 7, 70 and 700 give
        // "7_70_700".
        assertEquals("7_70_700", context.getUniqueId());
        // The schedule time of 1000 ms comes back as a DateTime with the same millis.
        assertEquals(1000L, context.getScheduleTime().getMillis());
        // The sharding id and parameter come from deserialising the task bytes, not from separate
        // request fields.
        assertEquals(Long.valueOf(3L), context.getShardingId());
        assertEquals("shard-3", context.getShardingParameter());
        assertEquals("t3", context.getTaskName());
        assertEquals(2, context.getTaskMaxAttempt());
        assertEquals(5, context.getTaskAttemptInterval());
        assertEquals(9L, context.getSerialNum());
        assertEquals("daily", context.getJobName());
        assertEquals("up", context.getUpstreamData().get(0).getJobName());
        assertEquals("42", context.getUpstreamData().get(0).getData());
    }

    @Test
    public void leavesUnsentOptionalFieldsUnset() throws Exception {
        JobContext context = ContanerUtil.convert2JobContext(request().build());

        // Without setTask, the task, sharding id and task name stay null, the max attempt stays 0,
        // and the upstream list is empty rather than null.
        assertNull(context.getTask());
        assertNull(context.getShardingId());
        assertNull(context.getTaskName());
        assertEquals(0, context.getTaskMaxAttempt());
        assertEquals(0, context.getUpstreamData().size());
    }
}
