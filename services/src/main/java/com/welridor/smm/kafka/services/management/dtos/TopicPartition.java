/*
 * Names one partition of a topic by topic and number; value-based equals and hashCode let it serve
 * as a set or map key, as the aggregated metrics code uses it.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class TopicPartition {

    @JsonProperty
    private String topic;
    @JsonProperty
    private int partition;

    private TopicPartition() {
    }

    public TopicPartition(String topic, int partition) {
        this.topic = topic;
        this.partition = partition;
    }

    public String topic() {
        return topic;
    }

    public int partition() {
        return partition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopicPartition that = (TopicPartition) o;
        // Objects.equals lets a null topic match another null topic.
        return partition == that.partition && Objects.equals(topic, that.topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, partition);
    }

    @Override
    public String toString() {
        // Joins topic and number with a dash, e.g. topic orders with partition 3 prints orders-3.
        return topic + "-" + partition;
    }
}
