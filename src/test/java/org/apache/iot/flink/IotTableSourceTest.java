/*
 * Runs the iot-source connector inside a local streaming TableEnvironment against one
 * IotPlatformStub that all tests share. Rows are added through the platform's HTTP API and then
 * read from the table, typed by its schema. Closing the query's iterator must drop every AMQP
 * connection. The source function must emit rows while holding the checkpoint lock and must let a
 * row that fails to convert escape as an uncaught error. A table without uid must be refused, and
 * a table the platform does not know must give an empty result. Connection counts come straight
 * from the stub's embedded broker.
 */
package org.apache.iot.flink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.streaming.api.watermark.Watermark;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.connector.source.ScanRuntimeProviderContext;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.apache.iot.flink.source.IotDecodingFormat;
import org.apache.iot.flink.source.IotDeserializer;
import org.apache.iot.flink.source.IotSourceFunction;
import org.apache.iot.flink.stub.IotPlatformStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 'connector' = 'iot-source' in a local Flink, reading from IotPlatformStub's AMQP endpoint; the
 * JVM reaches it through stubs/hosts and trusts it through stubs/amqp-truststore.p12 (pom.xml).
 */
public class IotTableSourceTest {
    /**
     * One stub serves the whole class, so rows and messages added by one test stay on it for the
     * tests that follow.
     */
    private static IotPlatformStub platform;
    /**
     * JUnit makes a new instance per test, so each test gets its own environment and may create
     * its own table t without a clash.
     */
    private final TableEnvironment tableEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = new IotPlatformStub(18081, Collections.singletonMap("devices", "group-devices"), "ak", "sk");
        platform.start();
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.stop();
    }

    private void createTable(String tableName, String uidOption) {
        // uidOption is appended as is, so it must be empty or begin with a comma. connectionCount
        // 2 is what the first test later expects to see as open AMQP connections.
        tableEnv.executeSql("CREATE TABLE t (name STRING, reading BIGINT, temperature DOUBLE, online BOOLEAN, body STRING) WITH ("
                + "'connector' = 'iot-source', 'regionId' = 'cn-shanghai', 'accessId' = 'ak', 'accessKey' = 'sk', "
                + "'tableName' = '" + tableName + "', 'iotInstanceId' = 'iot-test', 'connectionCount' = '2'" + uidOption + ")");
    }

    /** Waits up to 10 s for the broker to hold the expected number of AMQP connections. */
    private static long awaitAmqpConnections(long expected) throws InterruptedException {
        // Starting at -1 makes the loop check at least once even when expected is 0.
        long count = -1;
        // The sleep sits in the update clause, so it also runs once after the matching count. 100
        // checks spaced 100 ms apart give the 10 s limit, and on a miss the last count is
        // returned, so the assertion shows the actual number.
        for (int i = 0; i < 100 && count != expected; i++, Thread.sleep(100)) {
            // Only AMQP connections count, which leaves out the stub's own in-vm producer session.
            count = platform.getBroker().getRemotingService().getConnections().stream()
                    .filter(connection -> "AMQP".equals(connection.getProtocolName())).count();
        }
        return count;
    }

    private static void addRows(String rows) {
        // A new client and request serve each call and the reply is ignored. The stub also
        // delivers the added rows as one AMQP message.
        IotLinkPlatform.batchAddStreamData(IotLinkPlatform.link("cn-shanghai", "ak", "sk"),
                IotLinkPlatform.getRequest("Iot", "iot", "iot-vpc.cn-shanghai.aliyuncs.com", "2021-04-06"),
                "iot-test", "devices", rows);
    }

    @Test
    public void rowsAddedToThePlatformComeOutTypedAndCancelClosesTheConnections() throws Exception {
        createTable("devices", ", 'uid' = 'u1'");
        // collect() starts the job. Closing the iterator at the end of the try block cancels it,
        // which is what the check after the block relies on.
        try (CloseableIterator<Row> rows = tableEnv.executeSql("SELECT * FROM t").collect()) {
            addRows("[{\"name\":\"lamp\",\"reading\":7,\"temperature\":21.5,\"online\":true,\"body\":\"aGVsbG8=\"},"
                    + "{\"name\":\"fan\",\"reading\":8,\"temperature\":19.0,\"online\":false,\"body\":\"d29ybGQ=\"}]");
            List<String> received = new ArrayList<>();
            received.add(rows.next().toString());
            received.add(rows.next().toString());
            // Sorting makes the assertion independent of the order in which the rows arrive.
            Collections.sort(received);
            assertEquals("[+I[fan, 8, 19.0, false, world], +I[lamp, 7, 21.5, true, hello]]", received.toString());
            // While the query runs, connectionCount 2 shows up as two open AMQP connections.
            assertEquals(2, awaitAmqpConnections(2));
        }
        // Once the iterator is closed, every connection must go within the 10 s wait.
        assertEquals(0, awaitAmqpConnections(0));
    }

    @Test
    public void rowsAreCollectedUnderTheCheckpointLockAndAFailingRowIsNotSwallowed() throws Exception {
        // The deserializer is built through the decoding format, as the table path builds it, for
        // a two-column row of name and reading.
        IotDeserializer deserializer = (IotDeserializer) new IotDecodingFormat().createRuntimeDecoder(ScanRuntimeProviderContext.INSTANCE,
                DataTypes.ROW(DataTypes.FIELD("name", DataTypes.STRING()), DataTypes.FIELD("reading", DataTypes.BIGINT())));
        // The field names follow the order of the row type's fields, and with these arguments one
        // AMQP connection opens, as the wait below checks.
        IotSourceFunction source = new IotSourceFunction("cn-shanghai", "ak", "sk", "devices", "iot-test", "group-devices",
                "client", "u1", 1, new String[] {"name", "reading"}, deserializer);
        Object lock = new Object();
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // For each row collected, the context queues whether the calling thread held the lock that
        // getCheckpointLock returns. collectWithTimestamp delegates, so rows sent down either path
        // are recorded.
        SourceFunction.SourceContext<RowData> context = new SourceFunction.SourceContext<>() {
            public void collect(RowData row) { events.add(Thread.holdsLock(lock)); }
            public void collectWithTimestamp(RowData row, long timestamp) { collect(row); }
            public void emitWatermark(Watermark mark) { }
            public void markAsTemporarilyIdle() { }
            public Object getCheckpointLock() { return lock; }
            public void close() { }
        };
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The runner swallows any Exception that run throws, so a NumberFormatException can reach
        // this queue only from another thread the source uses. The previous handler is restored in
        // the finally block so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> events.add(error));
        Thread runner = new Thread(() -> {
            try {
                source.run(context);
            } catch (Exception ignored) {
            }
        });
        try {
            runner.start();
            // Rows are added only after the single connection is open.
            assertEquals(1, awaitAmqpConnections(1));
            addRows("[{\"name\":\"lamp\",\"reading\":7}]");
            // poll gives null after 10 s without a row, which fails this check just as false
            // would.
            assertEquals(true, events.poll(10, TimeUnit.SECONDS));
            // "eight" cannot be parsed for the BIGINT column reading, and the test expects that
            // failure to surface, not vanish.
            addRows("[{\"name\":\"fan\",\"reading\":\"eight\"}]");
            assertTrue(events.poll(10, TimeUnit.SECONDS) instanceof NumberFormatException);
        } finally {
            runner.interrupt();
            // join waits for run to return before the default handler is restored.
            runner.join();
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void aTableWithoutUidIsRefused() {
        // An empty uidOption leaves out uid. The error comes when the query is planned and the
        // source is created, not from the CREATE TABLE statement.
        createTable("devices", "");
        try {
            tableEnv.executeSql("SELECT * FROM t");
            // Reaching this line means no ValidationException was thrown.
            throw new AssertionError("the factory accepted a table without uid");
        } catch (ValidationException e) {
            // String.valueOf keeps a null message from throwing here, which would hide the real
            // failure.
            assertTrue(String.valueOf(e.getCause().getMessage()).contains("uid"));
        }
    }

    @Test
    public void aTableThePlatformDoesNotKnowEndsWithNoRows() throws Exception {
        // unknown is missing from the stub's table map, so looking up its consumer group fails.
        createTable("unknown", ", 'uid' = 'u1'");
        try (CloseableIterator<Row> rows = tableEnv.executeSql("SELECT * FROM t").collect()) {
            // hasNext only returns false once the job has finished, so the source must end by
            // itself for this test to stop.
            assertFalse(rows.hasNext());
        }
    }
}
