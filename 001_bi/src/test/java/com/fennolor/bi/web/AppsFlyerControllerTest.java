/*
 * Posts AppsFlyer V2 JSON callbacks for project 1001 and checks the reply and what was written. A
 * Login event must appear in the day's log file and, with identical text, on bilog_game. An
 * af_purchase event is answered with {break}.
 */
package com.fennolor.bi.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.fennolor.bi.util.Time;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** AppsFlyer callbacks: /appsflyer/{projectid}/android|ios/clientEventLogV2 and /clientLog. */
class AppsFlyerControllerTest extends GatewayTestSupport {

    @Test
    void androidEventLogV2WritesLogin() throws Exception {
        String marker = marker();
        // Truncated to whole seconds, because event_time carries no milliseconds and the line's
        // epoch-seconds column is compared with now / 1000.
        long now = System.currentTimeMillis() / 1000L * 1000L;
        // Formatted at offset 0, since event_time is sent as UTC.
        String eventTime = Time.formatTime(now, "yyyy-MM-dd HH:mm:ss", 0);
        mvc.perform(post("/appsflyer/1001/android/clientEventLogV2").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"event_name\":\"Login\",\"event_time\":\"" + eventTime + "\",\"event_time_selected_timezone\":\""
                                + eventTime + ".000+0800\",\"advertising_id\":\"" + marker + "\",\"appsflyer_id\":\"af-1\","
                                + "\"media_source\":\"googleadwords_int\",\"campaign\":\"camp\",\"af_c_id\":\"111\",\"country_code\":\"US\"}"))
                .andExpect(content().string("{ok}"));

        // event_time is UTC; the line starts with it in the project's timezone (UTC+8), then in epoch seconds
        String logtime = Time.formatTime(now, "yyyy-MM-dd HH:mm:ss", 8);
        String line = fileLine(CLIENT_ROOT.resolve("1001/" + logtime.substring(0, 10)), marker);
        assertNotNull(line);
        // The third column shows the offset from event_time_selected_timezone: "+0800" is written
        // as UTC+0800.
        assertTrue(line.startsWith(logtime + "|" + now / 1000L + "|UTC+0800|"), line);
        // The marker, sent as advertising_id, comes before appsflyer_id af-1 and the request
        // address.
        assertTrue(line.contains("|adevent|1001|3||||" + marker + "|af-1|127.0.0.1|"), line);
        // The line ends with media source, campaign, two empty columns where no adset or ad was
        // sent, af_c_id, country, and the advertising id again.
        assertTrue(line.endsWith("|googleadwords_int|camp|||111|US|" + marker + "|"), line);
        assertEquals(line, kafkaRecord("bilog_game", marker));
    }

    @Test
    void eventLogV2SkipsOtherEvents() throws Exception {
        mvc.perform(post("/appsflyer/1001/ios/clientEventLogV2").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"event_name\":\"af_purchase\",\"idfa\":\"" + marker() + "\"}"))
                .andExpect(content().string("{break}"));
    }
}
