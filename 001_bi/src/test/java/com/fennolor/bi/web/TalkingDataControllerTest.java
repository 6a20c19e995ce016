/*
 * Posts a tddeviceid client log and checks the mac it leaves in Redis. It then calls
 * clientTDEventLog with the same TDID and checks the written line, found in the day's file under
 * CLIENT_ROOT. That line must carry the stored mac and equal the record read from the bilog_game
 * Kafka topic.
 */
package com.fennolor.bi.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.fennolor.bi.util.Time;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** TalkingData: the tdid-mac pair of a |tddeviceid| client log, then /{game}/clientTDEventLog reading it back. */
class TalkingDataControllerTest extends GatewayTestSupport {

    @Test
    void tdEventLogTakesMacStoredFromDeviceLog() throws Exception {
        String tdid = marker();
        // Built from characters 1 to 8 of the marker so each run has its own mac; marker() must
        // return at least nine characters or substring throws.
        String mac = "AA:BB:CC:" + tdid.substring(1, 9);
        // fields 11 and 12 of a tddeviceid line are mac and tdid
        mvc.perform(post("/clientBiLog").param("gameId", "1001")
                        .param("msg", now() + "|hostname|gdeliveryd|1001|0|id1|tddeviceid|3|appkey|os|dev|" + mac + "|" + tdid + "|x"))
                .andExpect(content().string("{ok}"));
        // Needs a Redis server on the default local port; the key joins the gameId and tdid as
        // _1001_<tdid>.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            assertEquals(mac, jedis.get("_1001_" + tdid));
        }

        long eventTime = System.currentTimeMillis();
        mvc.perform(get("/1001/clientTDEventLog").param("TDID", tdid).param("EVENTTIME", String.valueOf(eventTime))
                        .param("APPKEY", "k1").param("IDFA", "idfa-from-request"))
                .andExpect(content().string("{ok}"));

        // flag 1 and the stored mac in the idfa column instead of the request's IDFA
        String logtime = Time.formatTime(eventTime, "yyyy-MM-dd HH:mm:ss");
        // The first ten characters of logtime are its yyyy-MM-dd part, which names the day's
        // folder; the key ||tdid| picks out this run's line.
        String line = fileLine(CLIENT_ROOT.resolve("1001/" + logtime.substring(0, 10)), "||" + tdid + "|");
        assertNotNull(line);
        assertTrue(line.startsWith(logtime + "|hostname|gdeliveryd|1001|1|"), line);
        assertTrue(line.contains("|tdevent|2|k1|||" + mac + "||" + tdid + "|127.0.0.1|"), line);
        // The same line must also reach the bilog_game topic unchanged.
        assertEquals(line, kafkaRecord("bilog_game", "||" + tdid + "|"));
    }
}
