/*
 * Batches task status reports from containers into one message per job instance and sends it
 * toward the task master. The base handler passes lists of queued requests to process, which hands
 * each list to a BatchStatuesReportRunnable on the batch thread pool. The runnable folds the
 * per-task requests into a single ContainerBatchReportTaskStatuesRequest and sends it through the
 * worker's at-least-once routing actor. It then releases its slot in the base class's active
 * runnable count.
 */
package com.alibaba.schedulerx.worker.batch;

import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Lists;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.util.List;

public class ContainerStatusReqHandler<T> extends BaseReqHandler<T> {

    private String taskMasterAkkaPath;

    private static final Logger LOGGER = LogFactory.getLogger(ContainerStatusReqHandler.class);

    @Override
    public void process(long jobInstanceId, List<T> reqs, String workerAddr) {
        // The unchecked cast assumes the queue holds only ContainerReportTaskStatusRequest items.
        // workerAddr is not used here; the address is read from the requests themselves.
        batchProcessSvc.submit(new BatchStatuesReportRunnable(jobInstanceId, (List<Worker.ContainerReportTaskStatusRequest>) reqs));
    }

    public ContainerStatusReqHandler(long jobInstanceId, int coreBatchThreadNum, int maxBatchThreadNum, int batchSize,
                                     ReqQueue<T> queue, String taskMasterAkkaPath) {
        super(jobInstanceId, coreBatchThreadNum, maxBatchThreadNum, batchSize, queue, "Container-Batch-Statuses-Process-Thread-",
                "Container-Batch-Statues-Retrieve-Thread-");
        this.taskMasterAkkaPath = taskMasterAkkaPath;
        // Overrides the base class's defaultSleepMs with 10 ms for this handler.
        this.defaultSleepMs = 10L;
    }

    private class BatchStatuesReportRunnable implements Runnable {
        private long jobInstanceId;
        private List<Worker.ContainerReportTaskStatusRequest> statues;

        BatchStatuesReportRunnable(long jobInstanceId, List<Worker.ContainerReportTaskStatusRequest> reqs) {
            this.jobInstanceId = jobInstanceId;
            this.statues = reqs;
        }

        @Override
        public void run() {
            try {
                List<Worker.TaskStatusInfo> taskStatuses = Lists.newArrayList();
                // Job id, worker address, worker id and serial number for the whole batch come
                // from the first request only, so a batch is taken to share them. An empty list
                // throws here and lands in the catch below.
                Worker.ContainerReportTaskStatusRequest taskStatusRequest = this.statues.get(0);
                for (Worker.ContainerReportTaskStatusRequest req: statues) {
                    Worker.TaskStatusInfo.Builder builder = Worker.TaskStatusInfo.newBuilder()
                            .setTaskId(req.getTaskId())
                            .setStatus(req.getStatus());
                    if (req.hasTaskName()) {
                        builder.setTaskName(req.getTaskName());
                    }
                    if (req.hasResult()) {
                        builder.setResult(req.getResult());
                    }
                    taskStatuses.add(builder.build());
                }
                // The task master path is the one given to this handler, not one carried by the
                // requests.
                Worker.ContainerBatchReportTaskStatuesRequest request =
                        Worker.ContainerBatchReportTaskStatuesRequest.newBuilder()
                                .setJobId(taskStatusRequest.getJobId())
                                .setJobInstanceId(this.jobInstanceId)
                                .addAllTaskStatues(taskStatuses)
                                .setTaskMasterAkkaPath(taskMasterAkkaPath)
                                .setWorkerAddr(taskStatusRequest.getWorkerAddr())
                                .setWorkerId(taskStatusRequest.getWorkerId())
                                .setSerialNum(taskStatusRequest.getSerialNum())
                                .build();
                SchedulerxWorker.AtLeastDeliveryRoutingActor.tell(request, null);
                LOGGER.info("jobInstanceId={} batch report status={} to task master, size:{}",
                        this.jobInstanceId, taskStatusRequest.getStatus(), this.statues.size());
            } catch (Throwable e) {
                LOGGER.error(e);
            } finally {
                // Runs in finally so the count drops even when building or sending the batch
                // throws.
                activeRunnableNum.decrementAndGet();
            }
        }
    }

    public String getTaskMasterAkkaPath() {
        return taskMasterAkkaPath;
    }
}
