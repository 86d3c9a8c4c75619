/*
 * Immutable Lombok value wrapping a map from each topic partition to its set of producers.
 */
package com.welridor.smm.kafka.common.entities;

import java.util.Map;
import java.util.Set;

import lombok.Value;

@Value
public class TopicPartitionsToProducers {
    private final Map<KafkaTopicPartition, Set<KafkaProducer>> topicPartitionsToProducers;
}
