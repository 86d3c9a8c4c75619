/*
 * Immutable pair of a topic and a partition number, equal only when both match; the partition gets
 * no range check.
 */
package com.welridor.smm.kafka.common.entities;

import lombok.Value;

@Value
public class KafkaTopicPartition {
    private final KafkaTopic topic;
    private final int partition;
}
