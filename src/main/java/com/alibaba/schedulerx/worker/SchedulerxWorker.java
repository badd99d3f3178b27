package com.alibaba.schedulerx.worker;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.actor.Props;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.worker.actor.AtLeastDeliveryRoutingActor;
import com.alibaba.schedulerx.worker.actor.ContainerActor;
import com.alibaba.schedulerx.worker.discovery.DefaultServerDiscovery;
import com.typesafe.config.ConfigFactory;

import org.apache.commons.configuration.Configuration;

/**
 * The worker: its actor system, the actor that delivers batch status reports to task masters, and
 * the class loader of user processors. main starts it from the worker config (the JVM's system
 * properties): groupId, namespace, namespaceSource, domainName (the console), host and port (the
 * worker's own address; port 0 takes a free one).
 */
public class SchedulerxWorker {
    /**
     * Set by main; the batch handlers' retrieve threads read the worker's address from it.
     */
    public static ExtendedActorSystem actorSystem;
    public static ActorRef AtLeastDeliveryRoutingActor;
    public static ClassLoader CUSTOMER_CLASS_LOADER = SchedulerxWorker.class.getClassLoader();

    public static void main(String[] args) throws Exception {
        Configuration config = ConfigUtil.getWorkerConfig();
        actorSystem = (ExtendedActorSystem) ActorSystem.create("worker", ConfigFactory.parseString(
                "akka.actor.provider = remote\n"
                        + "akka.remote.artery.enabled = off\n"
                        + "akka.remote.classic.enabled-transports = [\"akka.remote.classic.netty.tcp\"]\n"
                        + "akka.remote.classic.netty.tcp.hostname = \"" + config.getString("host", "127.0.0.1") + "\"\n"
                        + "akka.remote.classic.netty.tcp.port = " + config.getInt("port", 0))
                .withFallback(ConfigFactory.load()));
        // The name gives the master the path /user/container to reach it.
        actorSystem.actorOf(Props.create(ContainerActor.class), "container");
        // Set before discovery starts, so it exists before any start request can arrive.
        AtLeastDeliveryRoutingActor = actorSystem.actorOf(Props.create(AtLeastDeliveryRoutingActor.class), "at_least_delivery");
        new DefaultServerDiscovery().start(config.getString("namespace"), config.getString("namespaceSource"),
                config.getString("groupId"));
        // With port 0 this shows the port actually bound, not 0.
        System.out.println("worker started at " + actorSystem.provider().getDefaultAddress());
    }
}
