/*
 * Base class that starts the gateway once per JVM for the web tests. A static block copies the
 * sample config into catalina.home and runs StartListener by hand; Spring then loads
 * spring-mvc.xml, and each test gets a fresh MockMvc with the same filters. Subclasses send
 * requests through mvc, tag them with marker(), and find the results with fileLine on the log
 * folders and kafkaRecord on the local broker. Config and logs live under one shared
 * catalina.home, so a test that changes config must restore it.
 */
package com.fennolor.bi.web;

import com.fennolor.bi.sys.StartListener;
import com.fennolor.bi.util.Time;
import com.fennolor.bi.web.filter.ResponseFilter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.CommonsRequestLoggingFilter;

/**
 * The gateway as web.xml builds it: StartListener (sample loggate_config/ copied into catalina.home, set by
 * surefire), the Spring context of spring-mvc.xml and the same filters, against Redis and Kafka on 127.0.0.1
 * (scripts/start-gateway-services.sh).
 */
@SpringJUnitWebConfig(locations = "classpath:spring-mvc.xml")
public abstract class GatewayTestSupport {

    /**
     * catalina.home must be set as a system property before this class loads; otherwise Paths.get
     * throws NullPointerException.
     */
    protected static final Path HOME = Paths.get(System.getProperty("catalina.home"));
    protected static final Path CLIENT_ROOT = HOME.resolve("bilog/client");
    protected static final Path OPS_ROOT = HOME.resolve("bilog/ops");
    protected static final Path DOWNLOADER_ROOT = HOME.resolve("bilog/downloader");

    static {
        // Runs once, when the first subclass is initialized and before any test instance or Spring
        // context exists.
        try {
            Path config = HOME.resolve("loggate_config");
            Files.createDirectories(config);
            for (String name : new String[]{"loggate_config.xml", "loggate.properties"}) {
                // Copies from the working directory's loggate_config folder and overwrites, so
                // each run starts from the sample files.
                Files.copy(Paths.get("loggate_config", name), config.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Called directly with no event, because no servlet container runs the listener here.
        new StartListener().contextInitialized(null);
    }

    @Autowired
    protected WebApplicationContext wac;

    protected MockMvc mvc;

    @BeforeEach
    void buildMockMvc() {
        CommonsRequestLoggingFilter requestCaching = new CommonsRequestLoggingFilter();
        requestCaching.setIncludePayload(true);
        // CharacterEncodingFilter comes first so the request encoding is set before any later
        // filter reads the body.
        mvc = MockMvcBuilders.webAppContextSetup(wac)
                .addFilters(new CharacterEncodingFilter("UTF-8"), new ResponseFilter(), requestCaching)
                .build();
    }

    /**
     * The letter "t" plus 32 hex digits, so a substring match finds only this test's line or
     * record.
     */
    protected static String marker() {
        return "t" + UUID.randomUUID().toString().replace("-", "");
    }

    protected static String now() {
        // Uses the JVM default timezone, unlike the project-offset times the tests compute with
        // formatTime(..., 8).
        return Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
    }

    /** The line holding marker in the log files of a folder, or null. */
    protected static String fileLine(Path dir, String marker) throws IOException {
        // A missing folder means nothing has been written yet for that project and day.
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Files are read in full in listing order, and the first line that contains the marker
            // is returned.
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    if (line.contains(marker)) {
                        return line;
                    }
                }
            }
        }
        return null;
    }

    /** The record holding marker on a topic of the local broker (read from the beginning), or null after 30 s. */
    protected static String kafkaRecord(String topic, String marker) {
        Properties p = new Properties();
        p.put("bootstrap.servers", "127.0.0.1:9092");
        p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        p.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        p.put("enable.auto.commit", "false");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p)) {
            // The 30-second budget covers the whole search, partition lookups included.
            long end = System.currentTimeMillis() + 30000;
            List<TopicPartition> partitions = null;
            while (System.currentTimeMillis() < end) {
                // Partitions are looked up again on each pass until some are found.
                if (partitions == null || partitions.isEmpty()) {
                    partitions = consumer.partitionsFor(topic).stream()
                            .map(info -> new TopicPartition(topic, info.partition())).collect(Collectors.toList());
                    consumer.assign(partitions);
                    // Manual assignment with no consumer group. Seeking to the start means each
                    // call scans the whole topic, so records from earlier tests are read too, and
                    // the marker filters them out.
                    consumer.seekToBeginning(partitions);
                }
                // Each poll waits up to 500 ms.
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (record.value().contains(marker)) {
                        return record.value();
                    }
                }
            }
        }
        // Reached only when the 30 seconds pass without a matching record.
        return null;
    }
}
