package com.welridor.smm.kafka.services.security;

/**
 * Kafka resource types, named as in {@link org.apache.kafka.common.resource.ResourceType}.
 */
public enum ResourceType {
    /**
     * Names must match Kafka's ResourceType constants, because the conversion uses
     * valueOf(name()).
     */
    TOPIC, GROUP
}
