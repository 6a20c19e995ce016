/*
 * Holds the Kafka producers that LogManager sends through, as one process-wide instance. Producers
 * are registered per game or project id in three maps (main, ops and Shushu), plus single
 * producers for the default, adv click page and downloader streams. Registration through the add
 * and set methods has to happen before sends, since lookups load nothing. Only the main lookup
 * falls back to the default producer; the other lookups return null for unknown ids.
 */
package com.fennolor.bi.log;

import com.fennolor.bi.kafka.TopicProducer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafKaManager {
    private static final Logger log = LoggerFactory.getLogger(KafKaManager.class);
    private static final KafKaManager instance = new KafKaManager();

    /**
     * Main producers per id; a second add for the same id replaces the first.
     */
    private final Map<Integer, TopicProducer> gameIdToProducerMap = new HashMap<>();

    private final Map<Integer, TopicProducer> gameIdToOpsProducerMap = new HashMap<>();

    private final Map<Integer, TopicProducer> gameIdToShushuProducerMap = new HashMap<>();

    private TopicProducer defaultProducer;

    private TopicProducer advClickPageProducer;

    private TopicProducer downloaderProducer;

    public static KafKaManager getInstance() {
        return KafKaManager.instance;
    }

    public void setDefaultProducer(TopicProducer defaultProducer) {
        this.defaultProducer = defaultProducer;
    }


    public TopicProducer getAdvClickPageProducer() {
        return advClickPageProducer;
    }

    public void setAdvClickPageProducer(TopicProducer advClickPageProducer) {
        this.advClickPageProducer = advClickPageProducer;
    }

    public TopicProducer getDownloaderProducer() {
        return downloaderProducer;
    }

    public void setDownloaderProducer(TopicProducer downloaderProducer) {
        this.downloaderProducer = downloaderProducer;
    }

    public void  addGameIdProducerMap(int gameId, TopicProducer topicProducer) {
        gameIdToProducerMap.put(gameId, topicProducer);
    }

    /**
     * Returns defaultProducer when the id has no entry, and null only if that is unset too; e.g.
     * an unmapped id 9 gets the default.
     */
    public TopicProducer getProducerByProjectId(Integer projectId) {
        TopicProducer topicProducer = gameIdToProducerMap.get(projectId);
        if (topicProducer == null) {
            return defaultProducer;
        }
        return topicProducer;
    }

    public void addGameIdOpsProducerMap(int gameId, TopicProducer topicProducer) {
        gameIdToOpsProducerMap.put(gameId, topicProducer);
    }

    /**
     * No fallback here: an unmapped id yields null, which LogManager logs before skipping the
     * send.
     */
    public TopicProducer getOpsProducerByProjectId(Integer projectId) {
        return gameIdToOpsProducerMap.get(projectId);
    }

    public void addGameIdShushuProducerMap(int gameId, TopicProducer topicProducer) {
        gameIdToShushuProducerMap.put(gameId, topicProducer);
    }

    public TopicProducer getShushuProducerByProjectId(Integer projectId) {
        return gameIdToShushuProducerMap.get(projectId);
    }
}
