/*
 * Asks the console's calendar service to shift a timestamp by an offset in a given time unit,
 * optionally following a named calendar. Every plus and minus helper delegates to plusTime, and
 * the minus variants negate the offset. The request URL is fixed when the class is first loaded,
 * from the "domainName" worker config value. One shared instance is exposed through getInstance.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.alibaba.schedulerx.worker.exception.TimeOffsetException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class TimeResolver {
    private static TimeResolver INSTANCE = new TimeResolver();
    private static final String TIME_OFFSET_QUERY_PATH = "/v1/calendar/getOffset";


    public static TimeResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Read once at class initialization, so later changes to "domainName" do not affect
     * TIME_OFFSET_QUERY_URL.
     */
    private static final String DOMAIN = ConfigUtil.getWorkerConfig().getString("domainName");
    private static final String TIME_OFFSET_QUERY_URL = "http://" + DOMAIN + TIME_OFFSET_QUERY_PATH;

    /**
     * Sends name, baseTimeStamp, offset and the unit's enum name (for example "DAYS") as query
     * parameters, and returns data.offsetInMillis as a Date.
     */
    public Date plusTime(String calendarName, long baseTimeStamp, long offset, TimeUnit timeUnit) throws TimeOffsetException, UnirestException {
        Map<String, Object> params = new HashMap<String, Object>(8);
        // A null or blank calendar name leaves "name" out of the query entirely.
        if (calendarName != null && !calendarName.trim().isEmpty()) {
            params.put("name", calendarName);
        }

        params.put("baseTimeStamp", baseTimeStamp);
        params.put("offset", offset);
        params.put("timeUnit", timeUnit.toString());

        HttpResponse<JsonNode> response = Unirest.get(TIME_OFFSET_QUERY_URL).queryString(params).asJson();
        // The check is on the "code" field of the JSON body, not on the HTTP status. Any value
        // other than 200 raises TimeOffsetException carrying the body's "msg".
        if (response.getBody().getObject().getInt("code") != 200) {
            throw new TimeOffsetException(response.getBody().getObject().getString("msg"));
        }

        return new Date(response.getBody().getObject().getJSONObject("data").getLong("offsetInMillis"));
    }


    public Date plusDays(String calendarName, Date baseTime, long offset) throws Exception {
        return plusTime(calendarName, baseTime.getTime(), offset, TimeUnit.DAYS);
    }

    public Date plusHours(String calendarName, Date baseTime, long offset) throws Exception {
        return plusTime(calendarName, baseTime.getTime(), offset, TimeUnit.HOURS);
    }

    public Date plusMinutes(String calendarName, Date baseTime, long offset) throws Exception {
        return plusTime(calendarName, baseTime.getTime(), offset, TimeUnit.MINUTES);
    }

    public Date plusSeconds(String calendarName, Date baseTime, long offset) throws Exception {
        return plusTime(calendarName, baseTime.getTime(), offset, TimeUnit.SECONDS);
    }

    public Date plusMillis(String calendarName, Date baseTime, long offset) throws Exception {
        return plusTime(calendarName, baseTime.getTime(), offset, TimeUnit.MILLISECONDS);
    }

    public Date minusDays(String calendarName, Date baseTime, long offset) throws Exception {
        // minusDays(c, t, 3) sends offset -3. With Long.MIN_VALUE, the negation overflows back to
        // Long.MIN_VALUE.
        return plusTime(calendarName, baseTime.getTime(), (0L - offset), TimeUnit.DAYS);
    }

    public Date minusHours(String calendarName, Date baseTime, long offset) throws Exception {
        return plusTime(calendarName, baseTime.getTime(), (0L - offset), TimeUnit.HOURS);
    }

    public Date minusMinutes(String calendarName, Date baseTime, long offset) throws Exception {
        return plusTime(calendarName, baseTime.getTime(), (0L - offset), TimeUnit.MINUTES);
    }

    public Date minusSeconds(String calendarName, Date baseTime, long offset) throws Exception {
        return plusTime(calendarName, baseTime.getTime(), (0L - offset), TimeUnit.SECONDS);
    }

    public Date minusMillis(String calendarName, Date baseTime, long offset) throws Exception {
        return plusTime(calendarName, baseTime.getTime(), (0L -offset), TimeUnit.MILLISECONDS);
    }

    /**
     * Exercises plusDays with a named calendar, a negative offset and a null calendar. Each call
     * performs a live request against the configured console.
     */
    public static void main(String[] args) throws Exception {
        Date baseTime = new DateTime(2018, 3, 6, 0, 0, 30).toDate();

        TimeResolver timeResolver = getInstance();
        System.out.println(timeResolver.plusDays("工作日", baseTime, 2));
        System.out.println(timeResolver.plusDays("工作日", baseTime, -2));
        System.out.println(timeResolver.plusDays(null, baseTime, 4));
        System.out.println(timeResolver.plusDays("工作日", baseTime, 9));
    }
}
