/*
 * Exercises the TrackingIO client-log endpoint with signed GET requests: a signed Android login, a
 * channel event that carries only the adgroup name on both Android and iOS, and a request with a
 * bad skey. Each accepted request is checked by finding its line in the day's file under
 * CLIENT_ROOT/1001, keyed by a fresh marker sent as deviceid.
 */
package com.fennolor.bi.web;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;

import org.junit.jupiter.api.Test;

/** TrackingIO: /trackingio/android|ios/clientLog, signed with the configured securityKey. */
class TrackingIOControllerTest extends GatewayTestSupport {

    @Test
    void signedAndroidEventIsWritten() throws Exception {
        String marker = marker();
        long activetime = System.currentTimeMillis();
        // skey is the upper-case MD5 of activetime, _APPK1_ and the security key; the query sends
        // appkey=appk1 in lower case and the test still expects code 0, so the signed string uses
        // the upper-cased appkey.
        String skey = Utils.md5(activetime + "_APPK1_sample-security-key").toUpperCase();
        // the controller logs the raw query string, so the parameters come in the URI
        mvc.perform(get("/trackingio/android/clientLog?activetime=" + activetime + "&appkey=appk1&skey=" + skey
                        + "&what=login&projectid=1001&deviceid=" + marker))
                .andExpect(jsonPath("$.code").value(0));

        // behaviour events go to disk only (processAdEventCallbackLog with no log type)
        String logtime = Time.formatTime(activetime, "yyyy-MM-dd HH:mm:ss", 8);
        String line = fileLine(CLIENT_ROOT.resolve("1001/" + logtime.substring(0, 10)), marker);
        assertNotNull(line);
        // The line starts with logtime, then activetime in epoch seconds, then the UTC+0800 label.
        assertTrue(line.startsWith(logtime + "|" + activetime / 1000 + "|UTC+0800|"), line);
        assertTrue(line.contains("|inappevent|1001|3|appk1|||" + marker + "|" + marker + "|"), line);
        assertTrue(line.contains("|organic|"), line);
    }

    @Test
    void channelEventMissingNameFieldsIsWritten() throws Exception {
        long activetime = System.currentTimeMillis();
        String skey = Utils.md5(activetime + "_APPK1_sample-security-key").toUpperCase();
        String logtime = Time.formatTime(activetime, "yyyy-MM-dd HH:mm:ss", 8);
        // Both OS paths share activetime and skey, but each gets its own marker so fileLine finds
        // the line written by that request.
        for (String os : new String[]{"android", "ios"}) {
            String marker = marker();
            // a channel with only the adgroup name: the other four name fields are absent
            mvc.perform(get("/trackingio/" + os + "/clientLog?activetime=" + activetime + "&appkey=appk1&skey=" + skey
                            + "&what=login&projectid=1001&deviceid=" + marker + "&channel=toutiao&ry_adgroup_name=grp1"))
                    .andExpect(jsonPath("$.code").value(0));

            String line = fileLine(CLIENT_ROOT.resolve("1001/" + logtime.substring(0, 10)), marker);
            assertNotNull(line, os);
            // The absent name fields enter both the hashed channel key and the name pair as the
            // word null, while the columns after grp1 stay empty.
            assertTrue(line.contains("|" + Utils.md5("toutiao-grp1-null-null") + "|null:null|toutiao|grp1||||||"), line);
        }
    }

    @Test
    void wrongSkeyIsRefused() throws Exception {
        // A mismatched skey must be answered with code 2001 instead of 0.
        mvc.perform(get("/trackingio/ios/clientLog?activetime=1700000000000&appkey=appk1&skey=WRONG&what=login&projectid=1001"))
                .andExpect(jsonPath("$.code").value(2001));
    }
}
