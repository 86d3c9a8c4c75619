/*
 * Carries a topic's name, its internal flag and its partitions as a value Jackson reads and writes
 * through the annotated fields, ignoring unknown JSON properties. The static from turns a Kafka
 * admin TopicDescription into this form, converting each partition through TopicPartitionInfo.from
 * in the description's order.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.TopicDescription;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class TopicInfo {

    @JsonProperty
    private String name;
    @JsonProperty
    private boolean internal;
    @JsonProperty
    private List<TopicPartitionInfo> partitions;

    /**
     * Only for Jackson, which creates the instance and then sets the annotated fields.
     */
    private TopicInfo() {
    }

    public TopicInfo(String name, boolean internal, List<TopicPartitionInfo> partitions) {
        this.name = name;
        this.internal = internal;
        this.partitions = partitions;
    }

    public static TopicInfo from(TopicDescription topicDescription) {
        return new TopicInfo(topicDescription.name(), topicDescription.isInternal(),
                topicDescription.partitions().stream().map(TopicPartitionInfo::from).collect(Collectors.toList()));
    }

    public String name() {
        return name;
    }

    public boolean isInternal() {
        return internal;
    }

    public List<TopicPartitionInfo> partitions() {
        return partitions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopicInfo topicInfo = (TopicInfo) o;
        // Partition lists are compared element by element, so the same partitions in another order
        // make two topics unequal.
        return internal == topicInfo.internal && Objects.equals(name, topicInfo.name) && Objects.equals(partitions, topicInfo.partitions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, internal, partitions);
    }

    @Override
    public String toString() {
        return "TopicInfo{name='" + name + "', internal=" + internal + ", partitions=" + partitions + '}';
    }
}
