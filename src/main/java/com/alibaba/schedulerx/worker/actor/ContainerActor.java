/*
 * Handles the master's container requests. A start request becomes a JobContext, then the job
 * instance's batch status handler is started with the instance master's path (or kept if one
 * already runs), then a ThreadContainer is submitted to the pool under the task's uniqueId. A kill
 * request rebuilds that uniqueId from the job, instance and task ids and kills the matching
 * container, or logs a warning when none is registered under it.
 */
package com.alibaba.schedulerx.worker.actor;

import akka.actor.AbstractActor;

import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.batch.ContainerStatusReqHandlerPool;
import com.alibaba.schedulerx.worker.container.Container;
import com.alibaba.schedulerx.worker.container.ContainerPool;
import com.alibaba.schedulerx.worker.container.ThreadContainer;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.util.ContanerUtil;

/**
 * Takes the master's requests: a start request runs a ThreadContainer in the ContainerPool, after
 * starting its job instance's batch status handler; a kill request kills the running container.
 */
public class ContainerActor extends AbstractActor {
    private static final Logger LOGGER = LogFactory.getLogger(ContainerActor.class);
    /**
     * The same pool is handed to every ThreadContainer this actor creates, so the containers share
     * it with the actor.
     */
    private final ContainerPool containerPool = new ContainerPool();

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .match(Worker.MasterStartContainerRequest.class, this::handleStartContainer)
                .match(Worker.MasterKillContainerRequest.class, this::handleKillContainer)
                .build();
    }

    private void handleStartContainer(Worker.MasterStartContainerRequest request) throws Exception {
        JobContext context = ContanerUtil.convert2JobContext(request);
        // The handler must be running before the container starts, since
        // ContainerStatusReqHandlerPool.submitReq returns false for a job instance that has no
        // handler.
        ContainerStatusReqHandlerPool.INSTANCE.start(request.getJobInstanceId(), request.getInstanceMasterAkkaPath());
        containerPool.submit(context.getUniqueId(), new ThreadContainer(context, containerPool));
    }

    private void handleKillContainer(Worker.MasterKillContainerRequest request) {
        // For example, job 7, instance 42 and task 3 give 7_42_3, the same key the start request
        // registered the container under.
        String uniqueId = JobContext.uniqueId(request.getJobId(), request.getJobInstanceId(), request.getTaskId());
        Container container = containerPool.get(uniqueId);
        if (container == null) {
            LOGGER.warn("kill container, uniqueId={} is not running", uniqueId);
        } else {
            container.kill();
        }
    }
}
