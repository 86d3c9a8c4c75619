/*
 * Immutable value holding a producer's client id, with a Lombok-generated constructor, getter and
 * equality.
 */
package com.welridor.smm.kafka.common.entities;

import lombok.Value;

@Value
public class KafkaProducer {
    private final String clientId;
}
