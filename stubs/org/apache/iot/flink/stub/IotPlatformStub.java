package org.apache.iot.flink.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IoT platform's OpenAPI (RPC-style HTTP, as the SDK sends it by default), on
 * 127.0.0.1 only: GetStreamSourceId, BatchAddStreamData and ListAnalyticsStreamData. The SDK
 * reaches it for the platform's domain through its HTTP_PROXY setting. Each known table has its
 * consumer group id; rows added to a table are kept and listed in pages of PAGE_SIZE, the Token
 * being the offset of the next row. An unknown table gets an error reply.
 */
public class IotPlatformStub {
    static final int PAGE_SIZE = 2;

    private final Map<String, String> consumerGroupIds;
    private final Map<String, List<JSONObject>> rows = new ConcurrentHashMap<>();
    private final HttpServer server;

    public IotPlatformStub(int port, Map<String, String> consumerGroupIds) throws IOException {
        this.consumerGroupIds = consumerGroupIds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, then tableName=consumerGroupId for each table. */
    public static void main(String[] args) throws Exception {
        Map<String, String> tables = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            tables.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        new IotPlatformStub(Integer.parseInt(args[0]), tables).start();
        System.out.println("IoT platform stand-in on 127.0.0.1:" + args[0] + ", tables " + tables);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String table = params.get("TableName");
        JSONObject reply = new JSONObject();
        reply.put("RequestId", UUID.randomUUID().toString());
        if (!consumerGroupIds.containsKey(table)) {
            reply.put("Code", "iot.dap.TableNotExist");
            reply.put("Message", "table does not exist: " + table);
            send(exchange, 400, reply);
            return;
        }
        List<JSONObject> tableRows = rows.computeIfAbsent(table, t -> new ArrayList<>());
        reply.put("Success", true);
        switch (String.valueOf(params.get("Action"))) {
            case "GetStreamSourceId":
                reply.put("Data", consumerGroupIds.get(table));
                break;
            case "BatchAddStreamData":
                JSONArray added = JSON.parseArray(params.get("StreamData"));
                synchronized (tableRows) {
                    added.forEach(row -> tableRows.add((JSONObject) row));
                }
                reply.put("Data", added.size());
                break;
            case "ListAnalyticsStreamData":
                reply.put("Data", page(tableRows, params.get("Token"), params.get("FieldNames")));
                break;
            default:
                reply.put("Success", false);
                reply.put("Code", "InvalidAction.NotFound");
                send(exchange, 404, reply);
                return;
        }
        send(exchange, 200, reply);
    }

    private static JSONObject page(List<JSONObject> tableRows, String token, String fieldNames) {
        JSONArray page = new JSONArray();
        int from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
        int to;
        synchronized (tableRows) {
            to = Math.min(from + PAGE_SIZE, tableRows.size());
            for (JSONObject row : tableRows.subList(Math.min(from, to), to)) {
                JSONObject fields = new JSONObject(true);
                for (String field : fieldNames == null || fieldNames.isEmpty() ? row.keySet().toArray(new String[0]) : fieldNames.split(",")) {
                    fields.put(field, row.get(field));
                }
                page.add(fields);
            }
        }
        JSONObject data = new JSONObject();
        data.put("ResultJson", page.toJSONString());
        if (!page.isEmpty()) {
            data.put("Token", String.valueOf(to));
        }
        return data;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        // No keep-alive: a client must not hold a connection to a stand-in that a test stops.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
