/*
 * Sends Adjust callbacks for project 1001 through MockMvc and reads back what they wrote. Each
 * request carries a unique marker as ADID, so the test can find its own line among the day's log
 * files. For the install it also finds the matching record on bilog_game. The expected folder and
 * leading time column are computed with the project's offset.
 */
package com.fennolor.bi.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.List;

import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;

import org.junit.jupiter.api.Test;

/** Adjust callbacks: /adjust/{projectid}/clientADEventLog and its siblings. */
class AdjustControllerTest extends GatewayTestSupport {

    @Test
    void clientADEventLogWritesInstallInProjectTimezone() throws Exception {
        String marker = marker();
        // Epoch seconds; the line shows this raw value after the formatted time.
        long eventTime = System.currentTimeMillis() / 1000L;
        mvc.perform(get("/adjust/1001/clientADEventLog").param("EVENTTIME", String.valueOf(eventTime))
                        .param("OS", "android").param("GPSADID", "gaid-1").param("ADID", marker)
                        .param("NETWORKNAME", "Google").param("CAMPAIGNNAME", "camp (123)").param("COUNTRY", "cn"))
                .andExpect(content().string("{ok}"));

        // project 1001 is UTC+8 in the sample config; the campaign id is taken from the name's "(...)"
        String logtime = Time.formatTime(eventTime * 1000L, "yyyy-MM-dd HH:mm:ss", 8);
        // The folder is named by the first 10 characters of logtime, the yyyy-MM-dd part.
        String line = fileLine(CLIENT_ROOT.resolve("1001/" + logtime.substring(0, 10)), marker);
        assertNotNull(line);
        assertTrue(line.startsWith(logtime + "|" + eventTime + "|"), line);
        assertTrue(line.contains("|adevent|1001|3||||gaid-1|" + marker + "|127.0.0.1|"), line);
        assertTrue(line.contains("|Google|camp (123)|||123|cn|"), line);
        // The Kafka record must equal the file line exactly.
        assertEquals(line, kafkaRecord("bilog_game", marker));
    }

    @Test
    void clientADReattributionLogKeepsCreativeIdInItsOwnColumn() throws Exception {
        String marker = marker();
        long eventTime = System.currentTimeMillis() / 1000L;
        mvc.perform(get("/adjust/1001/clientADReattributionLog").param("EVENTTIME", String.valueOf(eventTime))
                        .param("OS", "android").param("GPSADID", "gaid-1").param("ADID", marker)
                        .param("NETWORKNAME", "Google").param("CAMPAIGNNAME", "camp (123)")
                        .param("ADGROUPNAME", "set (456)").param("CREATIVENAME", "ad (789)").param("COUNTRY", "cn"))
                .andExpect(content().string("{ok}"));

        // reattributions go to disk only; 28 columns, as the install record: ... adgroup id, creative id, userid, roleid, keywords
        String logtime = Time.formatTime(eventTime * 1000L, "yyyy-MM-dd HH:mm:ss", 8);
        String line = fileLine(CLIENT_ROOT.resolve("1001/" + logtime.substring(0, 10)), marker);
        assertNotNull(line);
        // splitString keeps empty fields, so column positions hold where values are blank.
        List<String> fields = Utils.splitString(line, '|');
        assertEquals(28, fields.size(), line);
        assertEquals("adreattribution", fields.get(4));
        // Columns 23 and 24 hold the numbers in parentheses from ADGROUPNAME and CREATIVENAME;
        // column 25 is empty because no user was sent.
        assertEquals("456", fields.get(23));
        assertEquals("789", fields.get(24));
        assertEquals("", fields.get(25));
    }
}
