/*
 * Posts the gateway's own ad events as JSON and checks the resulting log line for project 1001.
 * The Android case checks the time column, the event type, the snowflake log id, URL-decoded ua
 * and campaignname, and the matching Kafka record. The second test sends minimal events to the
 * android and pc endpoints and checks the platform code and an empty ua column.
 */
package com.fennolor.bi.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;

import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Own ad events: /fennolor/android|pc/clientLog. */
class FennolorAdvControllerTest extends GatewayTestSupport {

    @Test
    void androidAdEventIsWrittenWithSnowflakeLogId() throws Exception {
        String marker = marker();
        long eventtime = System.currentTimeMillis() / 1000L;
        mvc.perform(post("/fennolor/android/clientLog").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"eventtime\":" + eventtime + ",\"pid\":1001,\"deviceid\":\"" + marker + "\",\"ua\":\"Mozilla%2F5.0\","
                                + "\"networkname\":\"toutiao\",\"campaignid\":\"c9\",\"campaignname\":\"%E6%B4%BB%E5%8A%A8\"}"))
                .andExpect(jsonPath("$.code").value(0));

        String logtime = Time.formatTime(eventtime * 1000L, "yyyy-MM-dd HH:mm:ss", 8);
        String line = fileLine(CLIENT_ROOT.resolve("1001/" + logtime.substring(0, 10)), marker);
        assertNotNull(line);
        List<String> fields = Utils.splitString(line, '|');
        assertEquals(logtime, fields.get(0));
        assertEquals("adevent", fields.get(4));
        // logid from the snowflake worker of loggate.properties (dataCenterId=1, workerId=1)
        long logid = Long.parseLong(fields.get(3));
        // Same shifts as in SnowflakeIdWorkerTest: (logid >> 17) & 31 is the data center and
        // (logid >> 12) & 31 the worker.
        assertEquals(1L, (logid >> 17) & 31);
        assertEquals(1L, (logid >> 12) & 31);
        assertTrue(line.contains("|Mozilla/5.0|"), line);
        assertTrue(line.contains("|toutiao|活动|||c9|"), line);
        assertEquals(line, kafkaRecord("bilog_game", marker));
    }

    @Test
    void adEventWithoutUaIsWrittenEmptyUa() throws Exception {
        long eventtime = System.currentTimeMillis() / 1000L;
        String logtime = Time.formatTime(eventtime * 1000L, "yyyy-MM-dd HH:mm:ss", 8);
        // Each pair is an endpoint and the platform code expected in column 6: 3 for android, 4
        // for pc.
        String[][] endpoints = {{"/fennolor/android/clientLog", "3"}, {"/fennolor/pc/clientLog", "4"}};
        for (String[] endpoint : endpoints) {
            String marker = marker();
            mvc.perform(post(endpoint[0]).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"eventtime\":" + eventtime + ",\"pid\":1001,\"deviceid\":\"" + marker + "\",\"networkname\":\"organic\"}"))
                    .andExpect(jsonPath("$.code").value(0));

            String line = fileLine(CLIENT_ROOT.resolve("1001/" + logtime.substring(0, 10)), marker);
            assertNotNull(line, endpoint[0]);
            List<String> fields = Utils.splitString(line, '|');
            assertEquals(endpoint[1], fields.get(6));
            // Column 10 holds the deviceid; column 13, the ua, must be empty because none was
            // sent.
            assertEquals(marker, fields.get(10));
            assertEquals("", fields.get(13));
        }
    }
}
