/*
 * Tests for the four client-log endpoints, driven through MockMvc: each posts a line tagged with a
 * fresh marker and checks the reply body. For successful posts, the test then finds the line whose
 * text contains the marker in the folder it expects, and checks that the same text came back from
 * a Kafka topic. One test reaches into LogManager's private writer cache to show that dropping a
 * cached writer closes it and that a later line still reaches the file. The last three tests cover
 * refusals: missing parameters, bad Base64 and a line with no date.
 */
package com.fennolor.bi.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fennolor.bi.log.LogManager;
import com.google.common.cache.Cache;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Client logs: /clientBiLog, /clog/upload, /cpsiu, /downloader/upload. */
class WebControllerTest extends GatewayTestSupport {

    @Test
    void clientBiLogWritesLineAndSendsIt() throws Exception {
        String marker = marker();
        String now = now();
        mvc.perform(post("/clientBiLog").param("gameId", "1001").param("msg", now + " | login | 1001 | " + marker))
                .andExpect(content().string("{ok}"));

        // The first ten characters of the posted time name the daily folder under the game's
        // folder.
        String line = fileLine(CLIENT_ROOT.resolve("1001/" + now.substring(0, 10)), marker);
        assertNotNull(line);
        assertTrue(line.startsWith(now + "|login|1001|" + marker + "|127.0.0.1|"), line);
        assertEquals(line, kafkaRecord("bilog_game", marker));
    }

    /** A writer dropped from LogManager's writer cache (as on expiry) is closed; the next line opens the file anew. */
    @Test
    void droppedWriterIsClosed() throws Exception {
        String marker = marker();
        String now = now();
        mvc.perform(post("/clientBiLog").param("gameId", "1001").param("msg", now + " | login | 1001 | " + marker))
                .andExpect(content().string("{ok}"));
        // The cache is a private static field, so it is made accessible and read with a null
        // instance.
        Field field = LogManager.class.getDeclaredField("LOG_WRITER_CACHE");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Cache<String, BufferedWriter> cache = (Cache<String, BufferedWriter>) field.get(null);
        Map.Entry<String, BufferedWriter> entry = null;
        // Each cache key is read as a file path, and the writer kept is the one whose file already
        // holds this test's marker.
        for (Map.Entry<String, BufferedWriter> e : cache.asMap().entrySet()) {
            if (new String(Files.readAllBytes(Paths.get(e.getKey())), StandardCharsets.UTF_8).contains(marker)) {
                entry = e;
            }
        }
        assertNotNull(entry);

        cache.invalidate(entry.getKey());
        // Flushing a closed BufferedWriter throws IOException, so this proves the invalidation
        // closed the writer.
        assertThrows(IOException.class, entry.getValue()::flush);

        String marker2 = marker();
        mvc.perform(post("/clientBiLog").param("gameId", "1001").param("msg", now + " | login | 1001 | " + marker2))
                .andExpect(content().string("{ok}"));
        // The second line can only reach the file if a new writer was opened after the old one was
        // closed.
        assertNotNull(fileLine(CLIENT_ROOT.resolve("1001/" + now.substring(0, 10)), marker2));
    }

    @Test
    void clogUploadOpsLogGoesToOpsFolder() throws Exception {
        String marker = marker();
        String now = now();
        mvc.perform(post("/clog/upload").param("projectid", "1001").param("msg", now + "|updatelog|1001|" + marker))
                .andExpect(content().string("{ok}"));

        // ops logs: opsFileRoot/<projectid>/ without a daily folder, and the "ops" producer of the project
        String line = fileLine(OPS_ROOT.resolve("1001"), marker);
        assertNotNull(line);
        assertTrue(line.startsWith(now + "|updatelog|1001|" + marker + "|127.0.0.1|"), line);
        assertEquals(line, kafkaRecord("bilog_game", marker));
    }

    @Test
    void cpsiuDecodesBase64Message() throws Exception {
        String marker = marker();
        String now = now();
        // The message holds non-ASCII text, so it is encoded to UTF-8 bytes before Base64, and the
        // decoded line must keep it intact.
        String msg = Base64.getEncoder().encodeToString((now + "|login|1002|用户|" + marker).getBytes(StandardCharsets.UTF_8));
        mvc.perform(post("/cpsiu").param("projectid", "1002").param("msg", msg).param("deviceinfo", "dev1"))
                .andExpect(jsonPath("$.code").value(0));

        String line = fileLine(CLIENT_ROOT.resolve("1002/" + now.substring(0, 10)), marker);
        assertNotNull(line);
        assertTrue(line.startsWith(now + "|login|1002|用户|" + marker + "|127.0.0.1|"), line);
        // The deviceinfo parameter is added as the final field of the line.
        assertTrue(line.endsWith("|dev1"), line);
        assertEquals(line, kafkaRecord("bilog_game", marker));
        // project 1002 is also mapped to the shushu producer
        assertEquals(line, kafkaRecord("bilog_shushu", marker));
    }

    @Test
    void downloaderUploadWritesModelFields() throws Exception {
        String marker = marker();
        String now = now();
        mvc.perform(post("/downloader/upload").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"logtime\":\"" + now + "\",\"projectid\":1001,\"logtype\":\"downloaderstep\",\"deviceid\":\"" + marker + "\"}"))
                .andExpect(content().string("{ok}"));

        String line = fileLine(DOWNLOADER_ROOT.resolve("1001/" + now.substring(0, 10)), marker);
        assertNotNull(line);
        // The JSON model fields are written in a fixed order, with unset ones left empty: logtime,
        // three empty fields, logtype, projectid, four empty fields, then deviceid.
        assertTrue(line.startsWith(now + "||||downloaderstep|1001|||||" + marker + "|"), line);
        assertEquals(line, kafkaRecord("bilog_downloader", marker));
    }

    @Test
    void missingParameterReplies() throws Exception {
        // Without msg, /clientBiLog answers with plain text, while /cpsiu without projectid
        // answers a JSON code of 1000.
        mvc.perform(post("/clientBiLog").param("gameId", "1001"))
                .andExpect(content().string("{msg must included !}"));
        mvc.perform(post("/cpsiu").param("msg", "abc"))
                .andExpect(jsonPath("$.code").value(1000));
    }

    @Test
    void badBase64MessageIsRefused() throws Exception {
        // "%%%" is not valid Base64, so decoding fails and the reply code is 1005.
        mvc.perform(post("/cpsiu").param("projectid", "1001").param("msg", "%%%not base64"))
                .andExpect(jsonPath("$.code").value(1005));
    }

    @Test
    void lineWithoutDateAnswersInternalException() throws Exception {
        // the first field picks the daily folder; without it LogManager throws and ResultHandler answers
        mvc.perform(post("/downloader/upload").contentType(MediaType.APPLICATION_JSON).content("{\"projectid\":1001}"))
                .andExpect(jsonPath("$.code").value(500));
    }
}
