package com.alibaba.schedulerx.stub;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.actor.Props;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.ConfigFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the scheduler's server and console, on 127.0.0.1 only: an akka system named "server"
 * whose task master (/user/task_master) records and prints every status report a worker sends it,
 * alone or in a batch; start and kill requests sent to a worker's container actor; and the console
 * endpoints the worker calls, answering from this stand-in's settings: the leader is this server,
 * the server list holds it and the standby servers it was given; each group it was given has its
 * app group id, which meta/get also lists; the address server's console list names this console;
 * calendar offsets are plain, or skip Saturdays and Sundays for day offsets in the calendar 工作日.
 */
public class SchedulerServerStub {
    private final ActorSystem system;
    private final HttpServer console;
    private final List<String> servers = new ArrayList<>();
    private final List<Report> reports = new CopyOnWriteArrayList<>();
    private final Map<String, Long> appGroupIds;

    public SchedulerServerStub(int akkaPort, int consolePort, Map<String, Long> appGroupIds, List<String> standbyServers)
            throws IOException {
        this.appGroupIds = appGroupIds;
        system = ActorSystem.create("server", ConfigFactory.parseString(
                "akka.actor.provider = remote\n"
                        + "akka.remote.artery.enabled = off\n"
                        + "akka.remote.classic.enabled-transports = [\"akka.remote.classic.netty.tcp\"]\n"
                        + "akka.remote.classic.netty.tcp.hostname = \"127.0.0.1\"\n"
                        + "akka.remote.classic.netty.tcp.port = " + akkaPort)
                .withFallback(ConfigFactory.load()));
        system.actorOf(Props.create(TaskMaster.class, this), "task_master");
        servers.add("127.0.0.1:" + ((ExtendedActorSystem) system).provider().getDefaultAddress().port().get());
        servers.addAll(standbyServers);
        console = HttpServer.create(new InetSocketAddress("127.0.0.1", consolePort), 0);
        console.createContext("/worker/v1/appgroup/getLeaderAddr", exchange -> reply(exchange, ok(servers.get(0))));
        console.createContext("/app/getAppGroupAllServerAddrList.json", exchange -> reply(exchange, ok(servers)));
        console.createContext("/worker/v1/appgroup/getId", exchange -> {
            Long appGroupId = appGroupIds.get(query(exchange).get("groupId"));
            reply(exchange, ok(appGroupId == null ? null : String.valueOf(appGroupId)));
        });
        console.createContext("/worker/v1/meta/get", exchange -> {
            JSONObject meta = new JSONObject();
            for (String groupId : query(exchange).get("groups").split(",")) {
                meta.put(groupId, appGroupIds.get(groupId));
            }
            reply(exchange, ok(meta));
        });
        console.createContext("/schedulerx2/consolelist", exchange -> {
            byte[] body = ("127.0.0.1:" + consolePort + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        console.createContext("/v1/calendar/getOffset", exchange -> reply(exchange, offset(query(exchange))));
        console.start();
    }

    /**
     * Arguments: akka port, console port, then groupId=appGroupId for each group and host:port for
     * each standby server. Reads commands from stdin.
     */
    public static void main(String[] args) throws Exception {
        Map<String, Long> groups = new HashMap<>();
        List<String> standbyServers = new ArrayList<>();
        for (String arg : Arrays.asList(args).subList(2, args.length)) {
            if (arg.contains("=")) {
                groups.put(arg.substring(0, arg.indexOf('=')), Long.parseLong(arg.substring(arg.indexOf('=') + 1)));
            } else {
                standbyServers.add(arg);
            }
        }
        SchedulerServerStub server = new SchedulerServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                groups, standbyServers);
        System.out.println("scheduler stand-in: task master " + server.masterPath() + ", console 127.0.0.1:" + args[1]);
        System.out.println("commands: start <workerHost:port> <jobId> <jobInstanceId> <taskId> <jobType> <content>");
        System.out.println("          kill <workerHost:port> <jobId> <jobInstanceId> <taskId>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 7);
            if (words[0].equals("start") && words.length == 7) {
                server.send(words[1], Worker.MasterStartContainerRequest.newBuilder()
                        .setJobId(Long.parseLong(words[2])).setJobInstanceId(Long.parseLong(words[3]))
                        .setTaskId(Long.parseLong(words[4])).setJobType(words[5]).setContent(words[6])
                        .setExecuteMode("standalone").setScheduleTime(System.currentTimeMillis())
                        .setDataTime(System.currentTimeMillis()).setInstanceMasterAkkaPath(server.masterPath()).build());
            } else if (words[0].equals("kill") && words.length == 5) {
                server.send(words[1], Worker.MasterKillContainerRequest.newBuilder().setJobId(Long.parseLong(words[2]))
                        .setJobInstanceId(Long.parseLong(words[3])).setTaskId(Long.parseLong(words[4])).build());
            } else if (!words[0].isEmpty()) {
                System.out.println("unknown command: " + line);
            }
        }
    }

    public String masterPath() {
        return "akka.tcp://server@" + servers.get(0) + "/user/task_master";
    }

    /** Sends a start or kill request to the container actor of the worker at workerAddr. */
    public void send(String workerAddr, Object request) {
        system.actorSelection("akka.tcp://worker@" + workerAddr + "/user/container").tell(request, ActorRef.noSender());
    }

    /** Waits up to 30 s for a report of the job instance in that status (and with that result, unless null). */
    public Report await(long jobInstanceId, InstanceStatus status, String result) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < end; Thread.sleep(50)) {
            for (Report report : reports) {
                if (report.jobInstanceId == jobInstanceId && report.status == status
                        && (result == null || result.equals(report.result))) {
                    return report;
                }
            }
        }
        throw new AssertionError("no " + status + " report of job instance " + jobInstanceId + " in " + reports);
    }

    public List<Report> reports(long jobInstanceId) {
        List<Report> found = new ArrayList<>();
        reports.forEach(report -> {
            if (report.jobInstanceId == jobInstanceId) {
                found.add(report);
            }
        });
        return found;
    }

    public void stop() {
        console.stop(0);
        system.terminate();
    }

    private void record(Report report) {
        reports.add(report);
        System.out.println(report);
    }

    private static JSONObject offset(Map<String, String> params) {
        String calendar = params.get("name");
        long offset = Long.parseLong(params.get("offset"));
        TimeUnit unit = TimeUnit.valueOf(params.get("timeUnit"));
        long base = Long.parseLong(params.get("baseTimeStamp"));
        JSONObject data = new JSONObject();
        if (calendar == null || unit != TimeUnit.DAYS && calendar.equals("工作日")) {
            data.put("offsetInMillis", base + unit.toMillis(offset));
        } else if (calendar.equals("工作日")) {
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(base), ZoneId.systemDefault());
            for (long left = Math.abs(offset); left > 0; ) {
                time = time.plusDays(Long.signum(offset));
                if (time.getDayOfWeek() != DayOfWeek.SATURDAY && time.getDayOfWeek() != DayOfWeek.SUNDAY) {
                    left--;
                }
            }
            data.put("offsetInMillis", time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        } else {
            JSONObject error = new JSONObject();
            error.put("code", 404);
            error.put("success", false);
            error.put("msg", "calendar not found: " + calendar);
            return error;
        }
        return ok(data);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject();
        reply.put("code", 200);
        reply.put("success", true);
        reply.put("data", data);
        return reply;
    }

    private static void reply(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One task status that reached the task master. */
    public static class Report {
        public final long jobInstanceId;
        public final long taskId;
        public final InstanceStatus status;
        public final String result;
        public final boolean batch;

        Report(long jobInstanceId, long taskId, int status, String result, boolean batch) {
            this.jobInstanceId = jobInstanceId;
            this.taskId = taskId;
            this.status = Arrays.stream(InstanceStatus.values()).filter(s -> s.getValue() == status).findFirst().orElse(null);
            this.result = result;
            this.batch = batch;
        }

        @Override
        public String toString() {
            return (batch ? "batch report" : "report") + " jobInstanceId=" + jobInstanceId + " taskId=" + taskId
                    + " status=" + status + (result == null ? "" : " result=" + result.trim());
        }
    }

    static class TaskMaster extends AbstractActor {
        private final SchedulerServerStub server;

        TaskMaster(SchedulerServerStub server) {
            this.server = server;
        }

        @Override
        public Receive createReceive() {
            return receiveBuilder()
                    .match(Worker.ContainerReportTaskStatusRequest.class, r -> server.record(new Report(r.getJobInstanceId(),
                            r.getTaskId(), r.getStatus(), r.hasResult() ? r.getResult() : null, false)))
                    .match(Worker.ContainerBatchReportTaskStatuesRequest.class, batch -> batch.getTaskStatuesList().forEach(
                            r -> server.record(new Report(batch.getJobInstanceId(), r.getTaskId(), r.getStatus(),
                                    r.hasResult() ? r.getResult() : null, true))))
                    .build();
        }
    }
}
