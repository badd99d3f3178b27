package com.alibaba.schedulerx.worker;

import akka.actor.ActorRef;
import akka.actor.ExtendedActorSystem;

/**
 * The worker: its actor system, the actor that delivers batch status reports to task masters, and
 * the class loader of user processors.
 */
public class SchedulerxWorker {
    public static ExtendedActorSystem actorSystem;
    public static ActorRef AtLeastDeliveryRoutingActor;
    public static ClassLoader CUSTOMER_CLASS_LOADER = SchedulerxWorker.class.getClassLoader();
}
