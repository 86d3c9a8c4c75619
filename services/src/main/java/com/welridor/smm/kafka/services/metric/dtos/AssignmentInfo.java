package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hashing cover all five fields, so changing a field through a setter after the
 * object is placed in a hash-based collection can make it impossible to find again.
 */
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public final class AssignmentInfo {
    @JsonProperty
    private String topicName;

    @JsonProperty
    private Integer partition;

    /**
     * Nested object that Jackson maps with the rules of its own class.
     */
    @JsonProperty
    private ConsumerInstanceInfo consumerInstanceInfo;

    @JsonProperty
    private String consumerInstanceHost;

    @JsonProperty
    private Integer partitionBrokerId;

    public String getTopicName() {
        return topicName;
    }

    public Integer getPartition() {
        return partition;
    }

    public ConsumerInstanceInfo getConsumerInstanceInfo() {
        return consumerInstanceInfo;
    }

    public String getConsumerInstanceHost() {
        return consumerInstanceHost;
    }

    public Integer getPartitionBrokerId() {
        return partitionBrokerId;
    }

    @JsonProperty
    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @JsonProperty
    public void setPartition(Integer partition) {
        this.partition = partition;
    }

    @JsonProperty
    public void setConsumerInstanceInfo(ConsumerInstanceInfo consumerInstanceInfo) {
        this.consumerInstanceInfo = consumerInstanceInfo;
    }

    @JsonProperty
    public void setConsumerInstanceHost(String consumerInstanceHost) {
        this.consumerInstanceHost = consumerInstanceHost;
    }

    @JsonProperty
    public void setPartitionBrokerId(Integer partitionBrokerId) {
        this.partitionBrokerId = partitionBrokerId;
    }

    /**
     * The class is final but not immutable: this constructor and the setters both assign the
     * fields directly, with no validation.
     */
    public AssignmentInfo(String topicName, Integer partition,
                          ConsumerInstanceInfo consumerInstanceInfo,
                          String consumerInstanceHost, Integer partitionBrokerId) {
        this.topicName = topicName;
        this.partition = partition;
        this.consumerInstanceInfo = consumerInstanceInfo;
        this.consumerInstanceHost = consumerInstanceHost;
        this.partitionBrokerId = partitionBrokerId;
    }

    /**
     * Jackson uses this empty constructor and then fills the fields through the annotated setters.
     */
    public AssignmentInfo() {

    }
}
