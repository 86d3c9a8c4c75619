/*
 * Holds one consumer group as read from JSON or built in code: its id, its state, a live-member
 * flag and a nested map from topic name to partition number to PartitionAssignment. Jackson fills
 * the private fields through the private no-arg constructor and skips unknown properties. Code
 * builds instances through the two public constructors and reads them through plain accessors.
 * Equality and hashing cover all four fields, so two groups match only when their nested maps hold
 * equal PartitionAssignment values.
 */
package com.welridor.smm.kafka.services.clients.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A consumer group: its state, whether it has live members, and its assignments (topic to partition to assignment).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConsumerGroupInfo {

    @JsonProperty
    private String id;
    @JsonProperty
    private String state;
    @JsonProperty
    private boolean active;
    @JsonProperty
    private Map<String, Map<Integer, PartitionAssignment>> topicPartitionAssignments;

    private ConsumerGroupInfo() {
    }

    /**
     * Starts a group with no assignments, in a new mutable HashMap, and with active set to false.
     */
    public ConsumerGroupInfo(String id, String state) {
        this(id, state, new HashMap<>(), false);
    }

    public ConsumerGroupInfo(String id, String state, Map<String, Map<Integer, PartitionAssignment>> topicPartitionAssignments,
                             boolean active) {
        this.id = id;
        this.state = state;
        // The map is kept as given, not copied, so later changes the caller makes to it show in
        // this object and in its equality.
        this.topicPartitionAssignments = topicPartitionAssignments;
        this.active = active;
    }

    public String id() {
        return id;
    }

    public String state() {
        return state;
    }

    public boolean active() {
        return active;
    }

    public Map<String, Map<Integer, PartitionAssignment>> topicPartitionAssignments() {
        return topicPartitionAssignments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConsumerGroupInfo that = (ConsumerGroupInfo) o;
        return active == that.active && Objects.equals(id, that.id) && Objects.equals(state, that.state)
                && Objects.equals(topicPartitionAssignments, that.topicPartitionAssignments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, state, active, topicPartitionAssignments);
    }

    @Override
    public String toString() {
        return "ConsumerGroupInfo{id='" + id + "', state='" + state + "', active=" + active
                + ", topicPartitionAssignments=" + topicPartitionAssignments + '}';
    }
}
