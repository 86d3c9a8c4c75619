/*
 * Immutable value holding a topic name; Lombok @Value supplies the constructor, getter, equals and
 * hashCode.
 */
package com.welridor.smm.kafka.common.entities;

import lombok.Value;

@Value
public class KafkaTopic {
    private final String name;
}
