/*
 * Maps a Kafka client partition description into a Jackson-serializable form: from converts the
 * leader and every node of the replica and in-sync lists through BrokerNode.from, keeping list
 * order. Instances are otherwise filled only by the public constructor or by Jackson through the
 * private one.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A partition of a topic with its leader, replicas and in-sync replicas.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class TopicPartitionInfo {

    @JsonProperty
    private int partition;
    @JsonProperty
    private BrokerNode leader;
    @JsonProperty
    private List<BrokerNode> replicas;
    @JsonProperty
    private List<BrokerNode> isr;

    /**
     * Only for Jackson, which sets the annotated fields after construction.
     */
    private TopicPartitionInfo() {
    }

    public TopicPartitionInfo(int partition, BrokerNode leader, List<BrokerNode> replicas, List<BrokerNode> isr) {
        this.partition = partition;
        this.leader = leader;
        this.replicas = replicas;
        this.isr = isr;
    }

    /**
     * Each list is collected into a new list, so the result does not hold the Kafka object's own
     * lists.
     */
    public static TopicPartitionInfo from(org.apache.kafka.common.TopicPartitionInfo info) {
        return new TopicPartitionInfo(info.partition(), BrokerNode.from(info.leader()),
                info.replicas().stream().map(BrokerNode::from).collect(Collectors.toList()),
                info.isr().stream().map(BrokerNode::from).collect(Collectors.toList()));
    }

    public int partition() {
        return partition;
    }

    public BrokerNode leader() {
        return leader;
    }

    public List<BrokerNode> replicas() {
        return replicas;
    }

    public List<BrokerNode> isr() {
        return isr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopicPartitionInfo that = (TopicPartitionInfo) o;
        // All four fields take part; lists compare in order, so the same replicas listed in
        // another order make two partitions unequal.
        return partition == that.partition && Objects.equals(leader, that.leader)
                && Objects.equals(replicas, that.replicas) && Objects.equals(isr, that.isr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(partition, leader, replicas, isr);
    }

    @Override
    public String toString() {
        return "TopicPartitionInfo{partition=" + partition + ", leader=" + leader + ", replicas=" + replicas + ", isr=" + isr + '}';
    }
}
