/*
 * Keeps a worker's view of the scheduling servers up to date by polling the console over HTTP.
 * start schedules a task on one thread that runs at once and then every 5 seconds. The task asks
 * for the leader address and rebuilds the heartbeat and router actor selections when that address
 * changes. It then asks for the full server list and turns every other server into a standby
 * heartbeat actor. The results live in volatile fields so the getters, called from other threads,
 * see the latest values; each returns null until a query has filled it.
 */
package com.alibaba.schedulerx.worker.discovery;

import akka.actor.ActorSelection;
import akka.actor.ActorSystem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.schedulerx.common.domain.JSONResult;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultServerDiscovery implements ServerDiscovery {

    private static final Logger LOGGER = LogFactory.getLogger(DefaultServerDiscovery.class);
    private static final String ACTIVE_SERVER_QUERY_PATH = "/worker/v1/appgroup/getLeaderAddr"; // 需要时LeaderAddr
    private static final String QUERY_THREAD_NAME_FORMAT = "activeServerQueryThread-%d";
    private static final String ALL_USEFUL_SERVER_LIST_QUERY_PATH = "/app/getAppGroupAllServerAddrList.json"; // 需要是AllServerAddr

    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Leader server address as returned by the console; null before the first non-blank answer.
     */
    private volatile String activeServerAddr;
    private volatile ActorSelection instanceStatusRouter;
    private volatile ActorSelection mapMasterRouter;
    private volatile ActorSelection taskStatusRouter;
    private volatile ActorSelection heartbeatActor;
    /**
     * The poller replaces this as a whole new list and does not change it in place, so readers see
     * either the old or the new list.
     */
    private volatile List<ActorSelection> standbyServerHeatbeatActors;

    private ActorSystem actorSystem = SchedulerxWorker.actorSystem;

    @Override
    public void start(final String namespace, final String namespaceSource, final String groupId) throws Exception {
        final String consoleDomain = ConfigUtil.getWorkerConfig().getString("domainName");
        // One thread with DiscardPolicy: tasks submitted after shutdown are dropped instead of
        // rejected with an exception.
        scheduledExecutorService = new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder()
                        .setNameFormat(QUERY_THREAD_NAME_FORMAT)
                        .build(),
                new ThreadPoolExecutor.DiscardPolicy()
        );
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                // Everything is caught here because a scheduled task that throws is not run again
                // by the executor.
                try {
                    String activeServer = queryActiveServer(consoleDomain, groupId, namespace, namespaceSource);
                    // A blank answer, which includes a failed query, keeps the previous leader; a
                    // case-insensitive match counts as unchanged.
                    if (StringUtils.isNotBlank(activeServer)
                        && !activeServer.equalsIgnoreCase(activeServerAddr)
                            ) {
                        LOGGER.info("activeServerAddr={} change to {}", activeServerAddr, activeServer);
                        // The address is assigned before the selections are built because the
                        // router path helpers read this field.
                        activeServerAddr = activeServer;
                        heartbeatActor = actorSystem.actorSelection(getActiveHeartbeatAkkaPath(activeServerAddr));
                        instanceStatusRouter = actorSystem.actorSelection(getServerInstanceStatusRouterAkkaPath());
                        mapMasterRouter = actorSystem.actorSelection(getServerMapMasterRouterAkkaPath());
                        taskStatusRouter = actorSystem.actorSelection(getServerTaskStatusRouterAkkaPath());
                    }

                    List<String> allServerList = queryAllServerList(consoleDomain, groupId, namespace, namespaceSource);
                    if (CollectionUtils.isNotEmpty(allServerList)) {
                        // A list of one server leaves the standby actors as they were. With, for
                        // example, servers A, B, C and leader B, the standby list becomes A and C.
                        if (allServerList.size() > 1) {
                            List<String> standbyServerList = Lists.newArrayList();
                            for (String server : allServerList) {
                                // A server that equals the leader ignoring case is left out. If
                                // the leader has never been found, activeServerAddr is null and
                                // every server is kept.
                                if (!server.equalsIgnoreCase(activeServerAddr)) {
                                    standbyServerList.add(server);
                                }
                            }

                            List<ActorSelection> tmp = Lists.newArrayList();
                            for (String s : standbyServerList) {
                                tmp.add(actorSystem.actorSelection(getActiveHeartbeatAkkaPath(s)));
                            }
                            standbyServerHeatbeatActors = tmp;
                        }
                    } else {
                        LOGGER.warn("scheduled query server list is empty, groupId={}.", groupId);
                    }
                } catch (Throwable t){
                    LOGGER.error("scheduled query active server error!", t);
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public String getActiveServerAddr() {
        return activeServerAddr;
    }

    private String getServerInstanceStatusRouterAkkaPath() {
        return "akka.tcp://server@" + activeServerAddr + "/user/instance_status_router";
    }

    private String getServerMapMasterRouterAkkaPath() {
        return "akka.tcp://server@" + activeServerAddr + "/user/map_master_router";
    }

    private String getServerTaskStatusRouterAkkaPath() {
        return "akka.tcp://server@" + activeServerAddr + "/user/task_status_router";
    }

    private String getActiveHeartbeatAkkaPath(String serverAddr) {
        // Takes the server address as an argument so it serves both the leader and each standby
        // server.
        return "akka.tcp://server@" + serverAddr + "/user/heartbeat";
    }

    @Override
    public ActorSelection getActiveHeartBeatActor() {
        return heartbeatActor;
    }

    @Override
    public void stop() throws Exception {
        // Only the polling stops; the actor selections and addresses keep their last values.
        scheduledExecutorService.shutdown();
    }

    private String queryActiveServer(String domain, String groupId, final String namespace, String namespaceSource) {
        String res = null;
        String activeServerQueryUrl;
        if (namespace != null) {
            activeServerQueryUrl = new StringBuilder()
                    .append("http://")
                    .append(domain)
                    .append(ACTIVE_SERVER_QUERY_PATH)
                    .append("?groupId=")
                    .append(groupId)
                    .append("&namespace=")
                    .append(namespace).toString();
            if(StringUtils.isNotBlank(namespaceSource)){
                activeServerQueryUrl = activeServerQueryUrl+"&namespaceSource="+namespaceSource;
            }
        } else {
            activeServerQueryUrl = new StringBuilder()
                    .append("http://")
                    .append(domain)
                    .append(ACTIVE_SERVER_QUERY_PATH)
                    .append("?groupId=")
                    .append(groupId).toString();
        }
        // Any failure, including a non-string data field that fails the cast, is logged and yields
        // null, which the poller treats as no change.
        try {
            HttpResponse<JsonNode> jsonResponse = Unirest.get(activeServerQueryUrl).asJson();
            JSONResult jsonResult = JSON.parseObject(jsonResponse.getBody().toString(), JSONResult.class);
            if (jsonResult != null) {
                res = (String)jsonResult.getData();
            }
        } catch (Throwable e) {
            LOGGER.error("query active server error, url=" + activeServerQueryUrl, e);
        }
        return res;
    }

    /**
     * Returns a list that may be empty but is not null; the initial capacity of 3 is only a sizing
     * hint.
     */
    private List<String> queryAllServerList(String domain, String groupId, final String namespace, String namespaceSource) {
        List<String> res = new ArrayList<String>(3);

        String url;
        // The URL follows the same rules as queryActiveServer, with the server list path in place
        // of the leader path.
        if (namespace != null) {
            url = new StringBuilder()
                    .append("http://")
                    .append(domain)
                    .append(ALL_USEFUL_SERVER_LIST_QUERY_PATH)
                    .append("?groupId=")
                    .append(groupId)
                    .append("&namespace=")
                    .append(namespace).toString();
            if(StringUtils.isNotBlank(namespaceSource)){
                url = url+"&namespaceSource="+namespaceSource;
            }
        } else {
            url = new StringBuilder()
                    .append("http://")
                    .append(domain)
                    .append(ALL_USEFUL_SERVER_LIST_QUERY_PATH)
                    .append("?groupId=")
                    .append(groupId).toString();
        }
        try {
                HttpResponse<JsonNode> jsonResponse = Unirest.get(url).asJson();
                JSONResult jsonResult = JSON.parseObject(jsonResponse.getBody().toString(), JSONResult.class);
                // Data that is missing or not a JSON array gives an empty list without error,
                // which the poller logs as a warning.
                if (jsonResult != null && jsonResult.getData() != null
                    && jsonResult.getData() instanceof JSONArray) {
                    JSONArray array = (JSONArray) jsonResult.getData();
                    for (Object o : array) {
                        // Each element is cast to String. A non-string element throws, which keeps
                        // the elements added so far and goes to the fallback below.
                        res.add((String) o);
                    }
                }
        } catch (Throwable e) {
            LOGGER.warn("query server list error", e);
            // On failure the list falls back to the leader alone, fetched by a second HTTP call,
            // or stays as it is if that also returns nothing.
            String active = queryActiveServer(domain, groupId, namespace, namespaceSource);
            if (StringUtils.isNotBlank(active)) {
                res.add(active);
            }
        }
        return res;
    }

    @Override
    public ActorSelection getInstanceStatusRouter() {
        return instanceStatusRouter;
    }

    @Override
    public ActorSelection getMapMasterRouter() {
        return mapMasterRouter;
    }

    @Override
    public ActorSelection getTaskStatusRouter() {
        return taskStatusRouter;
    }

    @Override
    public List<ActorSelection> getStandbyServerHeatbeatActors() {
        return standbyServerHeatbeatActors;
    }
}
