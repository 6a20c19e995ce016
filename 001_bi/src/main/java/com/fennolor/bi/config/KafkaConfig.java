/*
 * Builds Kafka producers from the kafka_property section of the XML configuration and registers
 * them with KafKaManager by role and by game ID. init reads shared producer settings with defaults
 * and creates one producer per producer element. When LogManager reports opsLogToKafka, it also
 * creates an ops twin on the ops bootstrap servers. It then resolves the default, ad-click-page
 * and downloader producers and the game and shushu mappings by producer name. Config.init calls it
 * once, after initConfig.
 */
package com.fennolor.bi.config;

import com.fennolor.bi.kafka.TopicProducer;
import com.fennolor.bi.log.KafKaManager;
import com.fennolor.bi.log.LogManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;

public class KafkaConfig {

    private static final KafkaConfig instance = new KafkaConfig();

    public static KafkaConfig getInstance() {
        return instance;
    }

    public void init(XMLConfiguration xmlConfiguration) {
        HierarchicalConfiguration kafkaProperty = xmlConfiguration.configurationAt("kafka_property");
        // Defaults when an element is missing: batch.size 16384 bytes, linger.ms 0 (send without
        // waiting to fill a batch), buffer.memory 33554432 bytes (32 MiB), and String serializers
        // for both key and value.
        int batchSize = kafkaProperty.getInt("batch_size", 16384);
        long lingerMs = kafkaProperty.getLong("linger_ms", 0L);
        long bufferMemory = kafkaProperty.getLong("buffer_memory", 33554432L);
        String keySerializer = kafkaProperty.getString("key_serializer", "org.apache.kafka.common.serialization.StringSerializer");
        String valueSerializer = kafkaProperty.getString("value_serializer", "org.apache.kafka.common.serialization.StringSerializer");

        // Used only for ops producers. Properties is a Hashtable, so if this element is absent and
        // ops producers are built, putting the null value throws NullPointerException.
        String opsBootstrapServers = kafkaProperty.getString("ops_bootstrap_servers");

        // One Properties object is shared by every producer built below. Only client.id and
        // bootstrap.servers are overwritten per producer, so all other settings are identical for
        // all producers.
        Properties properties = new Properties();
        properties.put("batch.size", batchSize);
        properties.put("linger.ms", lingerMs);
        properties.put("buffer.memory", bufferMemory);
        properties.put("key.serializer", keySerializer);
        properties.put("value.serializer", valueSerializer);

        Map<String, TopicProducer> nameToProducerMap = new HashMap<>();
        Map<String, TopicProducer> nameToOpsProducerMap = new HashMap<>();
        List<?> topicList = kafkaProperty.configurationsAt("producer");
        for (Object topic : topicList) {
            HierarchicalConfiguration topicProperty = (HierarchicalConfiguration) topic;
            // The name attribute is the key that default_producer and the mapping sections look
            // up; a duplicate name replaces the earlier entry in the map.
            String producerName = topicProperty.getString("[@name]");
            String boostrapServers = topicProperty.getString("bootstrap_servers");
            String topicName = topicProperty.getString("topic_name");

            properties.put("client.id", producerName);
            // A missing bootstrap_servers gives null here, and the Hashtable put throws
            // NullPointerException.
            properties.put("bootstrap.servers", boostrapServers);
            Producer<String, String> producer = new KafkaProducer<>(properties);
            TopicProducer topicProducer = new TopicProducer(producerName, topicName, producer);
            nameToProducerMap.put(producerName, topicProducer);

            if (LogManager.instance().isOpsLogToKafka()) {
                // The ops twin writes to the same topic on the ops servers under the key "ops " +
                // name; for example, producer "main" gets "ops main". The game mapping below
                // rebuilds this key to find it.
                String opsProducerName = "ops " + producerName;
                properties.put("client.id", opsProducerName);
                properties.put("bootstrap.servers", opsBootstrapServers);
                producer = new KafkaProducer<>(properties);
                topicProducer = new TopicProducer(opsProducerName, topicName, producer);
                nameToOpsProducerMap.put(opsProducerName, topicProducer);
            }
        }
        // If default_producer is absent, the name "test producer" is looked up. A name with no
        // matching producer element yields null, which is passed on unchanged.
        String defaultProducerName = kafkaProperty.getString("default_producer", "test producer");
        KafKaManager.getInstance().setDefaultProducer(nameToProducerMap.get(defaultProducerName));
        String advClickPageProducerName = kafkaProperty.getString("adv_click_page_producer");
        // A blank name skips the setter entirely, whereas the default producer is always set.
        if (!StringUtils.isBlank(advClickPageProducerName)) {
            KafKaManager.getInstance().setAdvClickPageProducer(nameToProducerMap.get(advClickPageProducerName));
        }
        String downloaderProducerName = kafkaProperty.getString("downloader_producer");
        if (!StringUtils.isBlank(downloaderProducerName)) {
            KafKaManager.getInstance().setDownloaderProducer(nameToProducerMap.get(downloaderProducerName));
        }

        // Read from the XML root, not from kafka_property. Each entry maps a game_id to a producer
        // by name, and an unknown name maps to null.
        List<?> gameIdProducerList = xmlConfiguration.configurationsAt("game_producer_mapping");
        for (Object gameIdProducer : gameIdProducerList) {
            HierarchicalConfiguration sub = (HierarchicalConfiguration) gameIdProducer;
            int gameId = sub.getInt("[@game_id]");
            String producerName = sub.getString("[@producer_name]");
            KafKaManager.getInstance().addGameIdProducerMap(gameId, nameToProducerMap.get(producerName));

            // The flag is checked for each entry, and the ops producer is found under the "ops "
            // prefix built above.
            if (LogManager.instance().isOpsLogToKafka()) {
                KafKaManager.getInstance().addGameIdOpsProducerMap(gameId, nameToOpsProducerMap.get("ops " + producerName));
            }
        }

        // Shushu mappings have no ops counterpart and, like the game mappings, pass null for an
        // unknown producer name.
        List<?> shushuProducerList = xmlConfiguration.configurationsAt("shushu_producer_mapping");
        for (Object shushuProducer : shushuProducerList) {
            HierarchicalConfiguration sub = (HierarchicalConfiguration) shushuProducer;
            int gameId = sub.getInt("[@game_id]");
            String producerName = sub.getString("[@producer_name]");
            KafKaManager.getInstance().addGameIdShushuProducerMap(gameId, nameToProducerMap.get(producerName));
        }
    }
}
