/*
 * Tests ConsoleUtil against the stub console. App group ids come from the map given to the stub,
 * and an unknown group or an unreachable console gives 0. The server domain is built from the
 * address.server settings, and the meta info maps each group to its id.
 */
package com.alibaba.schedulerx.worker.util;

import static org.junit.Assert.assertEquals;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.stub.SchedulerServerStub;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ConsoleUtilTest {

    @Test
    public void appGroupIdAddressServerDomainAndMetaInfoFromTheConsole() throws Exception {
        SchedulerServerStub server = new SchedulerServerStub(0, 18082, Collections.singletonMap("test-group", 42L),
                Collections.emptyList());
        try {
            ConfigUtil.getWorkerConfig().setProperty("domainName", "127.0.0.1:18082");
            assertEquals(42L, ConsoleUtil.getAppGroupId("test-group", "ns", "src"));
            // A group absent from the stub's map gives 0, and a null namespace and source are
            // accepted.
            assertEquals(0L, ConsoleUtil.getAppGroupId("other-group", null, null));

            ConfigUtil.getWorkerConfig().setProperty("address.server.domain", "127.0.0.1");
            ConfigUtil.getWorkerConfig().setProperty("address.server.port", "18082");
            assertEquals("127.0.0.1:18082", ConsoleUtil.getDomainFromHttpServer());

            Map<String, Object> meta = ConsoleUtil.fetchMetaInfoFromConsole("ns", null, Arrays.asList("test-group"));
            // The id comes back as the Integer 42 in the meta map, whereas getAppGroupId returns a
            // long.
            assertEquals(42, meta.get("test-group"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void appGroupIdIsZeroWhenTheConsoleIsDown() {
        // 18089 is not the stub's port, so the lookup fails and gives 0 instead of throwing.
        ConfigUtil.getWorkerConfig().setProperty("domainName", "127.0.0.1:18089");
        assertEquals(0L, ConsoleUtil.getAppGroupId("test-group", null, null));
    }
}
