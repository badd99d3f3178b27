package org.apache.iot.flink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.apache.iot.flink.stub.IotPlatformStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 'connector' = 'iot-source' in a local Flink, reading from IotPlatformStub's AMQP endpoint; the
 * JVM reaches it through stubs/hosts and trusts it through stubs/amqp-truststore.p12 (pom.xml).
 */
public class IotTableSourceTest {
    private static IotPlatformStub platform;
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
        tableEnv.executeSql("CREATE TABLE t (name STRING, reading BIGINT, temperature DOUBLE, online BOOLEAN, body STRING) WITH ("
                + "'connector' = 'iot-source', 'regionId' = 'cn-shanghai', 'accessId' = 'ak', 'accessKey' = 'sk', "
                + "'tableName' = '" + tableName + "', 'iotInstanceId' = 'iot-test', 'connectionCount' = '2'" + uidOption + ")");
    }

    @Test
    public void rowsAddedToThePlatformComeOutTyped() throws Exception {
        createTable("devices", ", 'uid' = 'u1'");
        try (CloseableIterator<Row> rows = tableEnv.executeSql("SELECT * FROM t").collect()) {
            IotLinkPlatform.batchAddStreamData(IotLinkPlatform.link("cn-shanghai", "ak", "sk"),
                    IotLinkPlatform.getRequest("Iot", "iot", "iot-vpc.cn-shanghai.aliyuncs.com", "2021-04-06"),
                    "iot-test", "devices",
                    "[{\"name\":\"lamp\",\"reading\":7,\"temperature\":21.5,\"online\":true,\"body\":\"aGVsbG8=\"},"
                            + "{\"name\":\"fan\",\"reading\":8,\"temperature\":19.0,\"online\":false,\"body\":\"d29ybGQ=\"}]");
            List<String> received = new ArrayList<>();
            received.add(rows.next().toString());
            received.add(rows.next().toString());
            Collections.sort(received);
            assertEquals("[+I[fan, 8, 19.0, false, world], +I[lamp, 7, 21.5, true, hello]]", received.toString());
            long amqpConnections = 0;
            for (int i = 0; i < 100 && amqpConnections < 2; i++, Thread.sleep(100)) {
                amqpConnections = platform.getBroker().getRemotingService().getConnections().stream()
                        .filter(connection -> "AMQP".equals(connection.getProtocolName())).count();
            }
            assertEquals(2, amqpConnections);
        }
    }

    @Test
    public void aTableWithoutUidIsRefused() {
        createTable("devices", "");
        try {
            tableEnv.executeSql("SELECT * FROM t");
            throw new AssertionError("the factory accepted a table without uid");
        } catch (ValidationException e) {
            assertTrue(String.valueOf(e.getCause().getMessage()).contains("uid"));
        }
    }

    @Test
    public void aTableThePlatformDoesNotKnowEndsWithNoRows() throws Exception {
        createTable("unknown", ", 'uid' = 'u1'");
        try (CloseableIterator<Row> rows = tableEnv.executeSql("SELECT * FROM t").collect()) {
            assertFalse(rows.hasNext());
        }
    }
}
