/*
 * Maps one producer's sent-message counts to JSON, rebuilt from a flat map keyed by partition into
 * maps nested by topic name and then partition number. The active flag is set afterwards and is
 * left out of equals and hashCode, so two instances that differ only in activity are equal.
 */
package com.welridor.smm.kafka.services.clients;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.management.dtos.TopicPartition;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The messages a producer sent: topic to partition to timestamp to count.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProducerMetrics {

    @JsonProperty
    private String clientId;
    @JsonProperty
    private boolean active;
    @JsonProperty
    private Map<String, Map<Integer, Map<Long, Long>>> outMessagesCount;

    /**
     * Used by Jackson; the fields stay unset until the JSON is read into them.
     */
    private ProducerMetrics() {
    }

    public ProducerMetrics(String clientId, Map<TopicPartition, Map<Long, Long>> partitionToOutMessagesCount) {
        this.clientId = clientId;
        this.outMessagesCount = new HashMap<>();
        // Entries orders/0 and orders/1 become one orders map with keys 0 and 1; each count map is
        // stored as given, and a repeated topic and partition keeps the later one.
        partitionToOutMessagesCount.forEach((topicPartition, counts) ->
                outMessagesCount.computeIfAbsent(topicPartition.topic(), topic -> new HashMap<>())
                        .put(topicPartition.partition(), counts));
    }

    public String clientId() {
        return clientId;
    }

    public boolean active() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Map<String, Map<Integer, Map<Long, Long>>> outMessagesCount() {
        return outMessagesCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProducerMetrics that = (ProducerMetrics) o;
        return Objects.equals(clientId, that.clientId) && Objects.equals(outMessagesCount, that.outMessagesCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, outMessagesCount);
    }

    @Override
    public String toString() {
        return "ProducerMetrics{clientId='" + clientId + "', active=" + active + ", outMessagesCount=" + outMessagesCount + '}';
    }
}
