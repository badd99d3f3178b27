package org.apache.iot.flink.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.activemq.artemis.api.core.ActiveMQException;
import org.apache.activemq.artemis.api.core.Message;
import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.client.ActiveMQClient;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.security.CheckType;
import org.apache.activemq.artemis.core.security.Role;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.server.ActiveMQServers;
import org.apache.activemq.artemis.spi.core.security.ActiveMQSecurityManager;

/**
 * Stand-in for the IoT platform's OpenAPI (RPC-style HTTP, as the SDK sends it by default), on
 * 127.0.0.1 only: GetStreamSourceId, BatchAddStreamData and ListAnalyticsStreamData. The SDK
 * reaches it for the platform's domain through its HTTP_PROXY setting. Each known table has its
 * consumer group id; rows added to a table are kept and listed in pages of PAGE_SIZE, the Token
 * being the offset of the next row. An unknown table gets an error reply.
 * It also stands in for the platform's AMQP endpoint: an embedded Artemis broker with an AMQP
 * acceptor over TLS on 127.0.0.1:5671 (key store stubs/amqp-keystore.p12, for
 * *.amqp.iothub.aliyuncs.com; clients trust stubs/amqp-truststore.p12) that admits users signed
 * with the access key, as IotSourceFunction signs them. Each BatchAddStreamData call delivers its
 * rows as one message on the queue "default": a JSON array of the row objects, with the property
 * "topic" naming the table.
 */
public class IotPlatformStub {
    static final int PAGE_SIZE = 2;

    private final Map<String, String> consumerGroupIds;
    private final Map<String, List<JSONObject>> rows = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String accessId;
    private final String accessKey;
    private final String internalPassword = UUID.randomUUID().toString();
    private final ActiveMQServer broker;
    private ClientSession session;
    private ClientProducer producer;

    public IotPlatformStub(int port, Map<String, String> consumerGroupIds, String accessId, String accessKey) throws Exception {
        this.consumerGroupIds = consumerGroupIds;
        this.accessId = accessId;
        this.accessKey = accessKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        ConfigurationImpl config = new ConfigurationImpl();
        // The broker's data directories go under target/, not into the working tree.
        config.setBrokerInstance(new File("target/artemis"));
        broker = ActiveMQServers.newActiveMQServer(config
                .setPersistenceEnabled(false)
                .setSecurityEnabled(true)
                .addAcceptorConfiguration("in-vm", "vm://0")
                .addAcceptorConfiguration("amqps", "tcp://127.0.0.1:5671?protocols=AMQP;sslEnabled=true;"
                        + "keyStorePath=stubs/amqp-keystore.p12;keyStorePassword=changeit")
                .addQueueConfiguration(new QueueConfiguration("default").setRoutingType(RoutingType.ANYCAST)),
                null, new SignedUsers());
    }

    public void start() throws Exception {
        broker.start();
        session = ActiveMQClient.createServerLocator("vm://0").createSessionFactory()
                .createSession("stand-in", internalPassword, false, true, true, false, 0);
        producer = session.createProducer("default");
        server.start();
    }

    public void stop() throws Exception {
        server.stop(0);
        session.close();
        broker.stop();
    }

    public ActiveMQServer getBroker() {
        return broker;
    }

    /** Arguments: port, accessId, accessKey, then tableName=consumerGroupId for each table. */
    public static void main(String[] args) throws Exception {
        Map<String, String> tables = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            tables.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        new IotPlatformStub(Integer.parseInt(args[0]), tables, args[1], args[2]).start();
        System.out.println("IoT platform stand-in on 127.0.0.1:" + args[0] + " and amqps 127.0.0.1:5671, tables " + tables);
    }

    /**
     * Admits AMQP users named clientId|authMode=aksign,signMethod=hmacsha1,timestamp=..,authId=..|
     * whose password is the Base64 HMAC-SHA1 of "authId=..&timestamp=.." with the access key.
     */
    private class SignedUsers implements ActiveMQSecurityManager {
        @Override
        public boolean validateUser(String user, String password) {
            if ("stand-in".equals(user)) {
                return internalPassword.equals(password);
            }
            if (user == null || password == null || user.split("\\|").length < 2) {
                return false;
            }
            Map<String, String> params = new HashMap<>();
            for (String param : user.split("\\|")[1].split(",")) {
                params.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
            }
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                String sign = java.util.Base64.getEncoder().encodeToString(mac.doFinal(
                        ("authId=" + accessId + "&timestamp=" + params.get("timestamp")).getBytes(StandardCharsets.UTF_8)));
                return accessId.equals(params.get("authId")) && sign.equals(password);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean validateUserAndRole(String user, String password, Set<Role> roles, CheckType checkType) {
            return validateUser(user, password);
        }
    }

    /**
     * The stub reads Action, TableName and the other fields from the query and form body but never
     * checks AccessKeyId or Signature. Alibaba Cloud's RPC-style OpenAPI rejects any request whose
     * signature does not verify, so here a wrong key pair still gets data.
     */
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
                deliver(table, added.toJSONString());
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

    private synchronized void deliver(String table, String rowsJson) throws IOException {
        ClientMessage message = session.createMessage(Message.BYTES_TYPE, false);
        message.getBodyBuffer().writeBytes(rowsJson.getBytes(StandardCharsets.UTF_8));
        message.putStringProperty("topic", table);
        message.setRoutingType(RoutingType.ANYCAST);
        try {
            producer.send(message);
        } catch (ActiveMQException e) {
            throw new IOException(e);
        }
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
