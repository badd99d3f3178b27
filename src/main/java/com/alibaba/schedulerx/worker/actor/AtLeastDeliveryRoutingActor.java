package com.alibaba.schedulerx.worker.actor;

import akka.actor.AbstractActor;

import com.alibaba.schedulerx.protocol.Worker;

/**
 * Delivers each batch status report to the task master at its taskMasterAkkaPath.
 */
public class AtLeastDeliveryRoutingActor extends AbstractActor {

    @Override
    public Receive createReceive() {
        // Other message types go unhandled. The report goes on unchanged, with this actor as
        // sender.
        return receiveBuilder()
                .match(Worker.ContainerBatchReportTaskStatuesRequest.class,
                        request -> getContext().actorSelection(request.getTaskMasterAkkaPath()).tell(request, getSelf()))
                .build();
    }
}
