/*
 * Checks that DefaultServerDiscovery, started against a stub console that lists two standby
 * servers, does three things. It reports the stub's master as the active server, builds heartbeat
 * and task-status-router selections for that server, and builds one heartbeat selection for each
 * standby, in list order.
 */
package com.alibaba.schedulerx.worker.discovery;

import static org.junit.Assert.assertEquals;

import akka.actor.ActorSelection;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.stub.SchedulerServerStub;
import com.alibaba.schedulerx.worker.SchedulerxWorker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class DefaultServerDiscoveryTest {

    @Test
    public void findsTheLeaderAndTheStandbyServersFromTheConsole() throws Exception {
        SchedulerServerStub server = new SchedulerServerStub(0, 18082, Collections.emptyMap(),
                Arrays.asList("127.0.0.1:2601", "127.0.0.1:2602"));
        ConfigUtil.getWorkerConfig().setProperty("domainName", "127.0.0.1:18082");
        // main starts the worker's actor system before discovery starts; it is terminated in the
        // finally block.
        SchedulerxWorker.main(new String[0]);
        DefaultServerDiscovery discovery = new DefaultServerDiscovery();
        try {
            discovery.start("ns", null, "test-group");
            // Polls up to 100 times at 100 ms, about ten seconds in all, until the standby actors
            // appear.
            for (int i = 0; i < 100 && discovery.getStandbyServerHeatbeatActors() == null; i++) {
                Thread.sleep(100);
            }
            String leader = server.masterPath().split("@|/user")[1];
            assertEquals(leader, discovery.getActiveServerAddr());
            assertEquals("akka.tcp://server@" + leader + "/user/heartbeat",
                    discovery.getActiveHeartBeatActor().toSerializationFormat());
            assertEquals("akka.tcp://server@" + leader + "/user/task_status_router",
                    discovery.getTaskStatusRouter().toSerializationFormat());
            List<String> standby = discovery.getStandbyServerHeatbeatActors().stream()
                    .map(ActorSelection::toSerializationFormat).collect(Collectors.toList());
            assertEquals(Arrays.asList("akka.tcp://server@127.0.0.1:2601/user/heartbeat",
                    "akka.tcp://server@127.0.0.1:2602/user/heartbeat"), standby);
        } finally {
            discovery.stop();
            SchedulerxWorker.actorSystem.terminate();
            server.stop();
        }
    }
}
