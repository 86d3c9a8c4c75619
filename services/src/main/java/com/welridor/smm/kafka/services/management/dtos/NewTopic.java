/*
 * Describes one topic to create as plain fields that Jackson fills;
 * TopicManagementService.createTopics passes them to Kafka's admin NewTopic.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A topic to create; configs may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class NewTopic {

    @JsonProperty
    private String name;
    @JsonProperty
    private int numPartitions;
    /**
     * A short, the width in which createTopics hands the replication factor to Kafka's admin
     * NewTopic.
     */
    @JsonProperty
    private short replicationFactor;
    @JsonProperty
    private Map<String, String> configs;

    /**
     * No-argument constructor for Jackson; fields keep Java defaults (0, null) for any property
     * the JSON omits.
     */
    private NewTopic() {
    }

    public NewTopic(String name, int numPartitions, short replicationFactor, Map<String, String> configs) {
        this.name = name;
        this.numPartitions = numPartitions;
        this.replicationFactor = replicationFactor;
        this.configs = configs;
    }

    public String name() {
        return name;
    }

    public int numPartitions() {
        return numPartitions;
    }

    public short replicationFactor() {
        return replicationFactor;
    }

    public Map<String, String> configs() {
        return configs;
    }
}
