/*
 * Pairs a label and a topic with a shared Kafka producer so callers can send plain strings without
 * building records themselves.
 */
package com.fennolor.bi.kafka;

import lombok.Data;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

@Data
@ToString
@Slf4j
public class TopicProducer {
    private String name;

    private String kafkaTopic;

    private Producer<String, String> kafkaProducer;

    public TopicProducer(String name, String kafkaTopic, Producer<String, String> kafkaProducer) {
        this.name = name;

        this.kafkaTopic = kafkaTopic;

        this.kafkaProducer = kafkaProducer;
    }

    /**
     * Sends asynchronously with no key; a failure is only logged in the callback, so callers never
     * see it and this method does not resend the record.
     */
    public void send(String record) {
        ProducerRecord<String, String> pr = new ProducerRecord<>(kafkaTopic, record);

        kafkaProducer.send(pr, (metadata, exception) -> {
            if (exception != null) {
                log.error("send kafka record exception,record={}", record, exception);
            }
        });
    }
}
