/*
 * Runs one job task on a worker thread and reports its status back to the instance's task master.
 * The constructor resolves the master actor from the job context. start registers the context with
 * the container pool, reports RUNNING, picks a processor by job type, runs it, retries locally on
 * failure when the context allows, and reports the final result; it clears the pool entry and
 * context in every case. Status reports go through the shared ContainerStatusReqHandlerPool
 * batcher and fall back to a direct message to the master when submission is refused. kill stops
 * the processor and sends a FAILED "killed" report straight to the master.
 */
package com.alibaba.schedulerx.worker.container;

import akka.actor.ActorSelection;
import akka.actor.Address;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.batch.ContainerStatusReqHandlerPool;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.ClientLoggerMessage;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.MapJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.alibaba.schedulerx.worker.processor.ProcessorFactory;
import com.alibaba.schedulerx.worker.util.JavaProcessorProfileUtil;
import com.alibaba.schedulerx.worker.util.WorkerIdGenerator;

import java.io.IOException;

public class ThreadContainer implements Runnable, Container {
    private JobContext context;
    private JobProcessor jobProcessor;
    protected ContainerPool containerPool;
    protected ActorSelection masterActorSelection;
    /**
     * Byte limit on the stack trace sent as the result when start catches an exception.
     */
    private static final int RESULT_SIZE_MAX = 1000;
    private LogCollector logCollector = LogCollectorFactory.get();

    private static final Logger LOGGER = LogFactory.getLogger(ThreadContainer.class);

    public ThreadContainer() {

    }

    public ThreadContainer(JobContext context, ContainerPool containerPool) throws Exception {
        this.context = context;
        this.containerPool = containerPool;
        this.masterActorSelection = SchedulerxWorker.actorSystem.actorSelection(context.getInstanceMasterActorPath());
        // A failed lookup ends construction with an IOException, so no container exists without a
        // master to report to.
        if (masterActorSelection == null) {
            String errMsg = "get taskMaster akka path error, path=" + context.getInstanceMasterActorPath();
            LOGGER.error(errMsg);
            throw new IOException(errMsg);
        }
    }

    @Override
    public void run() {
        start();
    }

    @Override
    public void start() {
        containerPool.setContext(context);

        long start = System.currentTimeMillis();
        LOGGER.debug("start run container, uniqueId={}, cost={}ms", this.context.getUniqueId(), start - this.context.getScheduleTime().getMillis());
        ProcessResult result = new ProcessResult(false);
        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
        // Host and port of this worker's actor system, in host:port form, sent with every status
        // report.
        String workerAddr = address.host().get() + ":" + address.port().get();
        final String uniqueId = this.context.getUniqueId();
        try {
            reportTaskStatus(new ProcessResult(InstanceStatus.RUNNING), workerAddr);

            if ("java".equalsIgnoreCase(this.context.getJobType())) {
                jobProcessor = JavaProcessorProfileUtil.getJavaProcessor(this.context.getContent());
            } else {
                jobProcessor = ProcessorFactory.create(this.context.getJobType());
            }
            if (jobProcessor != null) {
                // Java map processors and broadcast-mode jobs get only process here; every other
                // processor gets preProcess, process and postProcess in that order.
                if ("java".equalsIgnoreCase(this.context.getJobType()) && (jobProcessor instanceof MapJobProcessor
                || this.context.getExecuteMode().equals("broadcast"))) {
                    result = jobProcessor.process(context);
                } else {
                    jobProcessor.preProcess(context);
                    result = jobProcessor.process(context);
                    jobProcessor.postProcess(context);
                }

                long end = System.currentTimeMillis();
                LOGGER.debug("container run finished, uniqueId={}, cost={}ms", uniqueId, end - start);
                // A null status counts as not failed here, so nothing is collected.
                if (result.getStatus() != null && result.getStatus().getValue() == InstanceStatus.FAILED.getValue()) {
                    logCollector.collect(uniqueId, ClientLoggerMessage.appendMessage(
                            "[ThreadContainer-run]job processor exec fail.", result.getResult()));
                }
            }else{
                // A missing processor is treated as a failed run rather than an exception, so it
                // still goes through the retry check below.
                result = new ProcessResult(InstanceStatus.FAILED, "jobProcessor is null!");
                logCollector.collect(uniqueId, ClientLoggerMessage.appendMessage(
                        "[ThreadContainer-run]job processor exec fail.", result.getResult()));
            }

            // 处理单机重试
            if (context.getTaskMaxAttempt() > 0 && context.getTaskId() > 0L
                    && result.getStatus().equals(InstanceStatus.FAILED)) {
                // Local retry applies only when a max attempt count is set and the context has a
                // positive task id. Each retry re-enters run, so it reports RUNNING again and
                // repeats the whole flow. With max 2 and attempt 0, a task that keeps failing runs
                // three times (attempts 0, 1, 2) before 2 < 2 is false and FAILED is reported.
                int taskAttempt = context.getTaskAttempt();
                if (taskAttempt < context.getTaskMaxAttempt()) {
                    taskAttempt++;
                    // 间隔重试sleep
                    try {
                        // The interval is in seconds; for example, an interval of 3 sleeps 3000 ms
                        // before the next attempt.
                        Thread.sleep(1000 * context.getTaskAttemptInterval());
                    } catch (InterruptedException e) {
                        // An interrupt ends the retries: the flag is restored and the failure
                        // reported.
                        LOGGER.error("", e);
                        Thread.currentThread().interrupt();
                        reportTaskStatus(result, workerAddr);
                        return;
                    }
                    context.setTaskAttempt(taskAttempt);
                    // The nested call's finally already clears the pool entry and context, and
                    // this frame's finally clears them again on the way out.
                    this.run();
                } else {
                    reportTaskStatus(result, workerAddr);
                }
            } else {
                reportTaskStatus(result, workerAddr);
            }

        } catch (Throwable t) {
            LOGGER.error("run fail uniqueId={}", uniqueId, t);
            String errMsg = ExceptionUtil.getTrace(t);

            // Traces over 1000 bytes in the platform default charset keep only their first 1000
            // bytes; a 1500-byte trace is sent as 1000 bytes.
            if (errMsg.getBytes().length > RESULT_SIZE_MAX) {
                byte[] tmp = new byte[RESULT_SIZE_MAX];
                System.arraycopy(errMsg.getBytes(),0, tmp, 0, RESULT_SIZE_MAX);
                String fixedErrMsg = new String(tmp);
                result = new ProcessResult(InstanceStatus.FAILED, fixedErrMsg);
            } else {
                result = new ProcessResult(InstanceStatus.FAILED, errMsg);
            }
            logCollector.collect(uniqueId,
                    "[ThreadContainer-run]job processor exec fail.", t);
            reportTaskStatus(result, workerAddr);
        } finally {
            // Runs on success, failure and the retry paths alike, so the pool does not keep this
            // container after start returns.
            containerPool.remove(context.getUniqueId());
            containerPool.removeContext();
        }
    }

    @Override
    public void kill() {
        if (jobProcessor != null) {
            // jobProcessor is set only once start has picked one, so a container killed before
            // that skips this call.
            jobProcessor.kill(context);
        }

        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
        String workerAddr = address.host().get() + ":" + address.port().get();
        Worker.ContainerReportTaskStatusRequest.Builder builder = Worker.ContainerReportTaskStatusRequest.newBuilder()
            .setJobId(this.context.getJobId())
            .setJobInstanceId(this.context.getJobInstanceId())
            .setTaskId(this.context.getTaskId())
            .setStatus(InstanceStatus.FAILED.getValue())
            .setWorkerAddr(workerAddr)
            .setWorkerId(WorkerIdGenerator.get())
            .setResult("killed");

        if (this.context.getTaskName() != null) {
            builder.setTaskName(this.context.getTaskName());
        }

        // The kill report bypasses the batching pool and carries no serial number, and the pool
        // entry is removed while the pool's context stays set.
        masterActorSelection.tell(builder.build(), null);
        containerPool.remove(this.context.getUniqueId());
    }

    private void reportTaskStatus(ProcessResult result, String workerAddr) {
        Worker.ContainerReportTaskStatusRequest.Builder resultBuilder =
                Worker.ContainerReportTaskStatusRequest.newBuilder();
        resultBuilder.setJobId(context.getJobId());
        resultBuilder.setJobInstanceId(context.getJobInstanceId());
        resultBuilder.setTaskId(context.getTaskId());
        resultBuilder.setStatus(result.getStatus().getValue());
        resultBuilder.setWorkerAddr(workerAddr);
        resultBuilder.setWorkerId(WorkerIdGenerator.get());
        resultBuilder.setSerialNum(this.context.getSerialNum());
        if (context.getTaskName() != null) {
            resultBuilder.setTaskName(context.getTaskName());
        }
        if (result.getResult() != null) {
            resultBuilder.setResult(result.getResult());
        }

        // The batching pool is tried first; on a false return the same message is built again and
        // sent straight to the master actor.
        boolean submitResult = ContainerStatusReqHandlerPool.INSTANCE.submitReq(context.getJobInstanceId(), resultBuilder.build());
        LOGGER.info("reportTaskStatus instanceId={} submitResult={}, processResult={}", context.getUniqueId(), submitResult, result);
        if (!submitResult) {
            masterActorSelection.tell(resultBuilder.build(), null);
        }
    }

    public JobContext getContext() {
        return context;
    }

    public void setContext(JobContext context) {
        this.context = context;
    }

}
