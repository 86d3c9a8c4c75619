/*
 * Holds a topic's replica, partition and broker counts, two percentage figures and its internal
 * flag; values are set once, by the public constructor or by Jackson through the private one, and
 * read through getters only. No equals or hashCode is defined, so two summaries with equal figures
 * are still different objects in sets and maps.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Replication figures of a topic, computed from its {@link TopicInfo}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class TopicSummary {

    /**
     * A short, the type Kafka's admin API uses for a replication factor.
     */
    @JsonProperty
    private short numOfReplicas;
    @JsonProperty
    private int numOfPartitions;
    @JsonProperty
    private int numOfBrokersForTopic;
    /**
     * Both percentages are floats taken as given; nothing here checks their range.
     */
    @JsonProperty
    private float preferredReplicasPercent;
    @JsonProperty
    private float underReplicatedPercent;
    @JsonProperty
    private boolean internal;

    private TopicSummary() {
    }

    public TopicSummary(short numOfReplicas, int numOfPartitions, int numOfBrokersForTopic,
                        float preferredReplicasPercent, float underReplicatedPercent, boolean internal) {
        this.numOfReplicas = numOfReplicas;
        this.numOfPartitions = numOfPartitions;
        this.numOfBrokersForTopic = numOfBrokersForTopic;
        this.preferredReplicasPercent = preferredReplicasPercent;
        this.underReplicatedPercent = underReplicatedPercent;
        this.internal = internal;
    }

    public short getNumOfReplicas() {
        return numOfReplicas;
    }

    public int getNumOfPartitions() {
        return numOfPartitions;
    }

    public int getNumOfBrokersForTopic() {
        return numOfBrokersForTopic;
    }

    public float getPreferredReplicasPercent() {
        return preferredReplicasPercent;
    }

    public float getUnderReplicatedPercent() {
        return underReplicatedPercent;
    }

    public boolean isInternal() {
        return internal;
    }

    @Override
    public String toString() {
        return "TopicSummary{numOfReplicas=" + numOfReplicas + ", numOfPartitions=" + numOfPartitions
                + ", numOfBrokersForTopic=" + numOfBrokersForTopic + ", preferredReplicasPercent=" + preferredReplicasPercent
                + ", underReplicatedPercent=" + underReplicatedPercent + ", internal=" + internal + '}';
    }
}
