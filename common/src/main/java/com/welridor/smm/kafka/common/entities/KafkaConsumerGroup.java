/*
 * Immutable value holding a consumer group id; Lombok @Value generates the constructor, getter,
 * equals and hashCode.
 */
package com.welridor.smm.kafka.common.entities;

import lombok.Value;

@Value
public class KafkaConsumerGroup {
    private final String groupId;
}
