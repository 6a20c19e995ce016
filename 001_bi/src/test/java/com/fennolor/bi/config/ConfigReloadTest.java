/*
 * Checks that a changed timezone for project 1002 in the copied loggate_config.xml is picked up by
 * reloadConfig and reported by LogManager. The test then restores the file and reloads again.
 */
package com.fennolor.bi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennolor.bi.log.LogManager;
import com.fennolor.bi.web.GatewayTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** An edit of loggate_config.xml is taken by the reload (StartListener runs it every 10 seconds). */
class ConfigReloadTest extends GatewayTestSupport {

    @Test
    void editedTimezoneMappingIsReloaded() throws Exception {
        Path xml = HOME.resolve("loggate_config/loggate_config.xml");
        String original = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
        assertEquals(-5, LogManager.instance().getProjectTimezone(1002));
        try {
            Files.write(xml, original.replace("project_id=\"1002\" timezone=\"-5\"", "project_id=\"1002\" timezone=\"3\"")
                    .getBytes(StandardCharsets.UTF_8));
            // The modification time is set ahead of the clock, so it is newer than any stamp the
            // file had; the restore below uses a later stamp again.
            xml.toFile().setLastModified(System.currentTimeMillis() + 5000);
            Config.getInstance().reloadConfig();
            assertEquals(3, LogManager.instance().getProjectTimezone(1002));
        } finally {
            // Restoring in finally keeps project 1002 at -5 for the other tests that share this
            // catalina.home, even when the assertion fails.
            Files.write(xml, original.getBytes(StandardCharsets.UTF_8));
            xml.toFile().setLastModified(System.currentTimeMillis() + 10000);
            Config.getInstance().reloadConfig();
        }
    }
}
