/*
 * Consumes device messages over AMQP and emits them as Flink rows. run first resolves a consumer
 * group through the platform API if none was given, then repeatedly opens connectionCount
 * connections, keeps them for a minute and closes them all. Each received message goes to a static
 * pool shared by every instance in the JVM, whose task parses the JSON batch with getResult,
 * converts each map through the IotDeserializer and collects it under the checkpoint lock. The
 * isRunning flag is read by the loop and cleared by cancel, by a failed group lookup and by
 * getResult when a field cannot be read.
 */
package org.apache.iot.flink.source;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.DefaultAcsClient;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.streaming.api.functions.source.RichSourceFunction;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.table.data.RowData;
import org.apache.iot.flink.IotLinkPlatform;
import org.apache.iot.flink.amqp.AmqpClient;
import org.apache.iot.flink.domain.AmqpDTO;
import org.apache.qpid.jms.JmsConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IotSourceFunction extends RichSourceFunction<RowData> implements ResultTypeQueryable<RowData> {

    private static final Logger LOG = LoggerFactory.getLogger("test");
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:SSS");
    /**
     * Shared by every instance in the JVM. The queue holds up to 50000 tasks, after which execute
     * throws RejectedExecutionException. That exception is logged and the message is dropped.
     * Idle threads, core ones too, end after the idle time.
     */
    private static final ThreadPoolExecutor executorService = new ThreadPoolExecutor(
        Runtime.getRuntime().availableProcessors(),
        Runtime.getRuntime().availableProcessors() * 2,
        // max idle time
        3,
        TimeUnit.SECONDS,
        // waiting list
        new LinkedBlockingQueue<>(50000)
    );

    static {
        executorService.allowCoreThreadTimeOut(true);
    }

    /**
     * Counts emitted rows across all instances in the JVM and is used only for logging.
     */
    private static final AtomicLong count = new AtomicLong(0L);

    private final String regionId;
    private final String accessId;
    private final String accessKey;
    private final String tableName;
    private final String iotInstanceId;
    private String consumerGroupId;
    private final String clientId;
    private final String uid;
    private final Integer connectionCount;
    private final String[] fieldNames;


    private final IotDeserializer deserializationSchema;
    /**
     * Volatile because cancel and the pool threads running getResult write it while run reads it.
     */
    private volatile boolean isRunning = true;

    private Long startTime = System.currentTimeMillis();

    public IotSourceFunction(
            String regionId,
            String accessId,
            String accessKey,
            String tableName,
            String iotInstanceId,
            String consumerGroupId,
            String clientId,
            String uid,
            Integer connectionCount,
            String[] fieldNames,
            IotDeserializer deserializationSchema) {

        this.regionId = regionId;
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.tableName = tableName;
        this.iotInstanceId = iotInstanceId;
        this.consumerGroupId = consumerGroupId;
        this.clientId = clientId;
        this.uid = uid;
        this.connectionCount = connectionCount;
        this.fieldNames = fieldNames;
        this.deserializationSchema = deserializationSchema;
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return TypeInformation.of(RowData.class);
    }

    @Override
    public void run(SourceContext<RowData> sourceContext) throws Exception {
        // check create job
        if (Objects.isNull(consumerGroupId)) {
            // Reached only when no group was configured; a supplied consumerGroupId skips the API
            // lookup.
            DefaultAcsClient client = IotLinkPlatform.link(regionId, accessId, accessKey);
            CommonRequest request = IotLinkPlatform.getRequest("Iot", "iot", "iot-vpc." + regionId + ".aliyuncs.com", "2021-04-06");

            String consumerGroupIdFromApi = null;
            // Names containing product or event are wrapped as a placeholder, so tableName
            // "product_a" is sent as "${product_a}"; other names are sent as they are.
            if (tableName.contains("product") || tableName.contains("event")) {
                consumerGroupIdFromApi = IotLinkPlatform.getConsumerGroupId(client, request, iotInstanceId, "${" + tableName + "}", null);
            } else {
                consumerGroupIdFromApi = IotLinkPlatform.getConsumerGroupId(client, request, iotInstanceId, tableName, null);
            }
            LOG.info("consumerGroupId ---- " + consumerGroupIdFromApi);
            // A null result keeps the loop from starting, so run returns without opening any
            // connection.
            if (Objects.isNull(consumerGroupIdFromApi)) {
                LOG.error("Not open stream job. Please check again.");
                isRunning = false;
            }
            consumerGroupId = consumerGroupIdFromApi;
        }

        // Each pass opens fresh connections with a new timestamp, so the signature is renewed
        // every cycle.
        while (isRunning) {
            List<Connection> connections = new ArrayList<>();
            try {
                // Connections are numbered from 0 and the number goes into the user name, so
                // clientId "c1" and i 1 give "c1-1|authMode=aksign,...". With connectionCount 0
                // the loop only sleeps.
                for (int i = 0; i < connectionCount; i++) {
                    long timeStamp = System.currentTimeMillis();
                    String signMethod = "hmacsha1";

                    String userName = clientId + "-" + i + "|authMode=aksign"
                            + ",signMethod=" + signMethod
                            + ",timestamp=" + timeStamp
                            + ",authId=" + accessId
                            + ",iotInstanceId=" + iotInstanceId
                            + ",consumerGroupId=" + consumerGroupId
                            + "|";
                    // The same timeStamp appears in the user name and in the signed content, so
                    // both are built from one reading of the clock.
                    String signContent = "authId=" + accessId + "&timestamp=" + timeStamp;
                    // The password is what AmqpClient.doSign returns for this content, accessKey
                    // and method name.
                    String password = AmqpClient.doSign(signContent, accessKey, signMethod);

                    String amqpHost = iotInstanceId + "-vpc.amqp.iothub.aliyuncs.com";
                    String connectionUrl;
                    int port = 5671;
                    // The failover wrapper lets the Qpid client reconnect on its own within a
                    // cycle; the idle timeout and reconnect delay are passed as URI options.
                    connectionUrl = "failover:(amqps://" + amqpHost + ":" + port + "?amqp.idleTimeout=80000)" + "?failover.reconnectDelay=30";

                    Hashtable<String, String> hashtable = new Hashtable<>();
                    // The Qpid JNDI factory turns keys prefixed connectionfactory. and queue. into
                    // the names SBCF and QUEUE, which the lookups below must match.
                    hashtable.put("connectionfactory.SBCF", connectionUrl);
                    hashtable.put("queue.QUEUE", "default");
                    hashtable.put("java.naming.factory.initial", "org.apache.qpid.jms.jndi.JmsInitialContextFactory");
                    Context context = new InitialContext(hashtable);
                    ConnectionFactory cf = (ConnectionFactory) context.lookup("SBCF");
                    Destination queue = (Destination) context.lookup("QUEUE");
                    // Create connection.
                    Connection connection = cf.createConnection(userName, password);
                    // Added before the session is set up, so the finally block closes it even if a
                    // later step throws.
                    connections.add(connection);

                    ((JmsConnection) connection).addConnectionListener(AmqpClient.myJmsConnectionListener);

                    // Create session.
                    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    connection.start();

                    // The session acknowledges each message when the listener returns, which
                    // happens right after the task is queued and before the row is emitted.
                    MessageConsumer consumer = session.createConsumer(queue);
                    // Work is handed to the shared pool, so rows may reach collect out of order and
                    // from several threads, each holding the checkpoint lock while it collects. A
                    // failing task ends as an uncaught exception of its pool thread.
                    consumer.setMessageListener(message -> {
                        try {
                            executorService.execute(() -> {
                                AmqpDTO amqpDTO = AmqpClient.processMessage(message);
                                List<Map<String, Object>> result = getResult(amqpDTO.getMessage(), fieldNames);
                                for (Map<String, Object> stringObjectMap : result) {
                                    LOG.info("message --- " + stringObjectMap);
                                    // Logs the value before the increment, so the first row logs
                                    // 0.
                                    LOG.info("data size ---- " + count);
                                    count.getAndIncrement();
                                    RowData row = deserializationSchema.deserializeIot(stringObjectMap, fieldNames);
                                    // Holding the checkpoint lock keeps emission from racing with
                                    // checkpoints and with the other pool threads.
                                    synchronized (sourceContext.getCheckpointLock()) {
                                        sourceContext.collect(row);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            LOG.error("submit task occurs exception ", e);
                        }
                    });
                }
                // close connection per minutes
                Thread.sleep(60000);
            } finally {
                // Runs after the minute, when the sleep is interrupted or when any setup step
                // fails; a close failure is logged and the other connections still close.
                connections.forEach(c -> {
                    try {
                        c.close();
                    } catch (JMSException e) {
                        LOG.error("failed to close connection", e);
                    }
                });
            }
        }
    }

    @Override
    public void cancel() {
        // The loop sees this only after the current minute ends or the sleep is interrupted;
        // messages that arrive in the meantime are still emitted.
        isRunning = false;
    }


    /**
     * Expects message to be a JSON array of strings, each itself a JSON object, and returns one
     * map per element holding only the fieldNames keys; for example ["{\"a\":1,\"b\":2}"] with
     * fieldNames [a] gives [{a=1}].
     */
    private List<Map<String, Object>> getResult(String message, String[] fieldNames) {
        List<Map<String, Object>> result = new ArrayList<>();

        List<String> messageStr = JSONArray.parseArray(message, String.class);

        for (String mes : messageStr) {
            Map<String, Object> content = new HashMap<>();
            Map<String, Object> res = JSONObject.parseObject(mes);
            try {
                for (String field : fieldNames) {
                    // A name missing from the object is stored with a null value rather than
                    // skipped.
                    content.put(field, res.get(field));
                }

                // True whenever body is among fieldNames; the value is Base64 decoded with the
                // platform charset, so "aGk=" becomes "hi".
                if (content.containsKey("body")) {
                    String contentStr = new String(Base64.getDecoder().decode(content.get("body").toString()));
                    content.put("body", contentStr);
                }
            } catch (Exception e) {
                // Any failure here stops the reconnect loop after its current cycle, yet the
                // partly filled map is still added to the result.
                LOG.error("No such field name.");
                isRunning = false;
            }
            result.add(content);
        }

        return result;
    }
}
