/*
 * Tests TimeResolver's offsets from a Friday. The "工作日" calendar skips weekends, a null calendar
 * counts plain days, and an unknown calendar name throws TimeOffsetException. The stub console is
 * started and domainName is set in the class setup, before any test touches TimeResolver.
 */
package com.alibaba.schedulerx.worker.util;

import static org.junit.Assert.assertEquals;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.stub.SchedulerServerStub;
import com.alibaba.schedulerx.worker.exception.TimeOffsetException;

import java.util.Collections;
import java.util.Date;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TimeResolverTest {
    private static SchedulerServerStub server;
    // A Friday.
    private static final Date FRIDAY = new DateTime(2018, 3, 9, 0, 0, 30).toDate();

    @BeforeClass
    public static void startConsole() throws Exception {
        server = new SchedulerServerStub(0, 18082, Collections.emptyMap(), Collections.emptyList());
        // TimeResolver reads the console's domain when its class loads.
        ConfigUtil.getWorkerConfig().setProperty("domainName", "127.0.0.1:18082");
    }

    @AfterClass
    public static void stopConsole() {
        server.stop();
    }

    @Test
    public void workingDayOffsetsSkipTheWeekend() throws Exception {
        // Two working days after Friday skip Saturday and Sunday and land on Tuesday, keeping the
        // 00:00:30 time of day.
        assertEquals(new DateTime(2018, 3, 13, 0, 0, 30).toDate(), TimeResolver.getInstance().plusDays("工作日", FRIDAY, 2));
        // A null calendar counts every day, so Friday plus two days is Sunday.
        assertEquals(new DateTime(2018, 3, 11, 0, 0, 30).toDate(), TimeResolver.getInstance().plusDays(null, FRIDAY, 2));
        // Going back two hours from 00:00:30 on Friday lands at 22:00:30 on Thursday, itself a
        // working day.
        assertEquals(new DateTime(2018, 3, 8, 22, 0, 30).toDate(), TimeResolver.getInstance().minusHours("工作日", FRIDAY, 2));
    }

    @Test(expected = TimeOffsetException.class)
    public void anUnknownCalendarIsRefused() throws Exception {
        // "holidays" is not a known calendar name, so the offset is refused with
        // TimeOffsetException.
        TimeResolver.getInstance().plusDays("holidays", FRIDAY, 1);
    }
}
