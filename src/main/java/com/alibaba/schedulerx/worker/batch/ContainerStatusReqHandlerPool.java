package com.alibaba.schedulerx.worker.batch;

import com.alibaba.schedulerx.protocol.Worker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running ContainerStatusReqHandler of each job instance.
 */
public class ContainerStatusReqHandlerPool {
    public static final ContainerStatusReqHandlerPool INSTANCE = new ContainerStatusReqHandlerPool();

    /**
     * Once started, a handler stays here; nothing in this class removes it.
     */
    private final Map<Long, ContainerStatusReqHandler<Worker.ContainerReportTaskStatusRequest>> handlers =
            new ConcurrentHashMap<Long, ContainerStatusReqHandler<Worker.ContainerReportTaskStatusRequest>>();

    /**
     * Starts the handler of a job instance, reporting to its task master, unless one already runs.
     */
    public void start(long jobInstanceId, String taskMasterAkkaPath) {
        // computeIfAbsent creates and starts at most one handler per job instance; a later call's
        // taskMasterAkkaPath is ignored.
        handlers.computeIfAbsent(jobInstanceId, id -> {
            ContainerStatusReqHandler<Worker.ContainerReportTaskStatusRequest> handler = new ContainerStatusReqHandler<>(
                    id, 1, 2, 100, new ReqQueue<Worker.ContainerReportTaskStatusRequest>(10000), taskMasterAkkaPath);
            handler.start();
            return handler;
        });
    }

    /**
     * Queues the request with the job instance's handler; false when none runs for it.
     */
    public boolean submitReq(long jobInstanceId, Worker.ContainerReportTaskStatusRequest request) {
        ContainerStatusReqHandler<Worker.ContainerReportTaskStatusRequest> handler = handlers.get(jobInstanceId);
        if (handler == null) {
            return false;
        }
        try {
            // Blocks while the queue already holds 10000 requests.
            handler.submitRequest(request);
            return true;
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
