/*
 * Carries one topic's summary figures: retention, internal flag, replica and partition counts,
 * brokers used, and two percentages. Jackson fills it from input and skips any properties it does
 * not know. Lombok's @Data adds setters, equals, hashCode and toString over all eight fields, and
 * the hand-written getters take the place of the ones it would generate. All fields are boxed
 * types, so each one can be null when the input leaves it out.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class AggrTopicInfo {

    private String topicName;

    private Long retentionMs;

    private Boolean internal;

    private Short numOfReplicas;

    private Integer numOfPartitions;

    private Integer numOfBrokersForTopic;

    private Float preferredReplicasPercent;

    private Float underReplicatedPercent;

    /**
     * Jackson needs this no-argument constructor to create the object before it fills the fields
     * through the setters.
     */
    public AggrTopicInfo() {
    }

    /**
     * Values are stored exactly as given, with no range or null checks, so callers must supply
     * consistent counts and percentages themselves.
     */
    public AggrTopicInfo(String topicName, Long retentionMs, Boolean internal, Short numOfReplicas, Integer numOfPartitions, Integer numOfBrokersForTopic, Float preferredReplicasPercent, Float underReplicatedPercent) {
        this.topicName = topicName;
        this.retentionMs = retentionMs;
        this.internal = internal;
        this.numOfReplicas = numOfReplicas;
        this.numOfPartitions = numOfPartitions;
        this.numOfBrokersForTopic = numOfBrokersForTopic;
        this.preferredReplicasPercent = preferredReplicasPercent;
        this.underReplicatedPercent = underReplicatedPercent;
    }

    public String getTopicName() {
        return topicName;
    }

    public Long getRetentionMs() {
        return retentionMs;
    }

    public Boolean getInternal() {
        return internal;
    }

    public Short getNumOfReplicas() {
        return numOfReplicas;
    }

    public Integer getNumOfPartitions() {
        return numOfPartitions;
    }

    public Integer getNumOfBrokersForTopic() {
        return numOfBrokersForTopic;
    }

    public Float getPreferredReplicasPercent() {
        return preferredReplicasPercent;
    }

    public Float getUnderReplicatedPercent() {
        return underReplicatedPercent;
    }
}
