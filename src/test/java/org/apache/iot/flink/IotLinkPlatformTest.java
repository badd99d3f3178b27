/*
 * Exercises the IotLinkPlatform helpers over HTTP against an IotPlatformStub. A fresh stub starts
 * before each test and stops after it, so every test begins with empty tables and knows only the
 * table devices, mapped to group-devices. Each test first checks a helper's reply while the stub
 * runs. For the add and list helpers it then stops the stub and expects null instead of an
 * exception.
 */
package org.apache.iot.flink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.DefaultAcsClient;

import java.util.Collections;
import java.util.Map;

import org.apache.iot.flink.domain.StreamDataDTO;
import org.apache.iot.flink.stub.IotPlatformStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs against IotPlatformStub, which the SDK reaches through the HTTP_PROXY that pom.xml sets.
 */
public class IotLinkPlatformTest {
    private static final String INSTANCE = "iot-test";
    private IotPlatformStub platform;
    /**
     * JUnit builds a new instance for each test, so each test gets its own client. Its key pair
     * matches the one handed to the stub at startup.
     */
    private final DefaultAcsClient client = IotLinkPlatform.link("cn-shanghai", "ak", "sk");

    @Before
    public void startPlatform() throws Exception {
        platform = new IotPlatformStub(18081, Collections.singletonMap("devices", "group-devices"), "ak", "sk");
        platform.start();
    }

    @After
    public void stopPlatform() throws Exception {
        // This still runs after a test has already stopped the stub itself.
        platform.stop();
    }

    private static CommonRequest request() {
        // Every test builds a fresh request here, except the listing test, which reuses one
        // request object for all its list calls.
        return IotLinkPlatform.getRequest("Iot", "iot", "iot-vpc.cn-shanghai.aliyuncs.com", "2021-04-06");
    }

    @Test
    public void batchAddReturnsThePlatformReplyAndNullWhenUnreachable() throws Exception {
        Map<String, Object> reply = IotLinkPlatform.batchAddStreamData(client, request(), INSTANCE, "devices",
                "[{\"name\":\"a\"},{\"name\":\"b\"}]");
        // Data is the number of rows the stub accepted, so the two objects sent give 2.
        assertEquals(true, reply.get("Success"));
        assertEquals(2, reply.get("Data"));

        platform.stop();
        // With the HTTP server stopped the call cannot connect, and the helper returns null rather
        // than throwing.
        assertNull(IotLinkPlatform.batchAddStreamData(client, request(), INSTANCE, "devices", "[{\"name\":\"c\"}]"));
    }

    @Test
    public void listReadsPagesUntilTheTokenIsNullAndReturnsNullWhenUnreachable() throws Exception {
        IotLinkPlatform.batchAddStreamData(client, request(), INSTANCE, "devices",
                "[{\"name\":\"a\",\"v\":1},{\"name\":\"b\",\"v\":2},{\"name\":\"c\",\"v\":3}]");
        CommonRequest request = request();

        // The stub pages two rows at a time. A null token starts at offset 0 and gives a and b,
        // and the field list name drops v from each row.
        StreamDataDTO first = IotLinkPlatform.listAnalyticsStreamData(client, request, INSTANCE, "devices", null, "0", "name");
        assertEquals(2, first.getMessage().size());
        assertEquals("a", first.getMessage().get(0).get("name"));
        assertNull(first.getMessage().get(0).get("v"));

        // The first page's token is 2, the offset of c, so this page holds only c and its token
        // becomes 3.
        StreamDataDTO rest = IotLinkPlatform.listAnalyticsStreamData(client, request, INSTANCE, "devices", first.getToken(), "0", "name");
        assertEquals(1, rest.getMessage().size());
        assertEquals("c", rest.getMessage().get(0).get("name"));

        // From offset 3 the page is empty, and the stub then leaves out Token, so paging ends on a
        // null token.
        StreamDataDTO end = IotLinkPlatform.listAnalyticsStreamData(client, request, INSTANCE, "devices", rest.getToken(), "0", "name");
        assertEquals(0, end.getMessage().size());
        assertNull(end.getToken());

        platform.stop();
        assertNull(IotLinkPlatform.listAnalyticsStreamData(client, request, INSTANCE, "devices", null, "0", "name"));
    }

    @Test
    public void consumerGroupIdOfAKnownTableAndNullForAnUnknownOne() {
        assertEquals("group-devices", IotLinkPlatform.getConsumerGroupId(client, request(), INSTANCE, "devices", null));
        // unknown is not in the stub's table map, so the stub answers with an error and the helper
        // gives null.
        assertNull(IotLinkPlatform.getConsumerGroupId(client, request(), INSTANCE, "unknown", null));
    }
}
