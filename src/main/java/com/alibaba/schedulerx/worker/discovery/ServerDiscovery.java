/*
 * Contract for finding the active scheduling server and the actor selections a worker uses for
 * heartbeats and status routing; start begins discovery and stop ends it.
 */
package com.alibaba.schedulerx.worker.discovery;

import akka.actor.ActorSelection;

import java.util.List;

public interface ServerDiscovery {

    public void start(String namespace, String namespaceSource, String groupId) throws Exception;

    public void stop() throws Exception;

    public String getActiveServerAddr();

    public List<ActorSelection> getStandbyServerHeatbeatActors();

    public ActorSelection getActiveHeartBeatActor();

    public ActorSelection getInstanceStatusRouter();

    public ActorSelection getMapMasterRouter();

    public ActorSelection getTaskStatusRouter();
}
