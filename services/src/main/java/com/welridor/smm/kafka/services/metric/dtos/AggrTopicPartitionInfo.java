/*
 * Describes one partition of a topic: its number, its leader broker, and the sets of broker ids
 * holding replicas and in-sync replicas. Jackson skips unknown properties, and Lombok's @Data adds
 * setters, equals and hashCode.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class AggrTopicPartitionInfo {
    private Integer partitionNumber;
    private Integer leaderBrokerId;
    private Set<Integer> replicaBrokerIds;
    private Set<Integer> isrBrokerIds;

    public AggrTopicPartitionInfo() {
    }

    /**
     * The sets are kept by reference, not copied, so later changes the caller makes to them show
     * through this object and change its hash code.
     */
    public AggrTopicPartitionInfo(Integer partitionNumber, Integer leaderBrokerId, Set<Integer> replicaBrokerIds, Set<Integer> isrBrokerIds) {
        this.partitionNumber = partitionNumber;
        this.leaderBrokerId = leaderBrokerId;
        this.replicaBrokerIds = replicaBrokerIds;
        this.isrBrokerIds = isrBrokerIds;
    }

    public Integer getPartitionNumber() {
        return partitionNumber;
    }

    public Integer getLeaderBrokerId() {
        return leaderBrokerId;
    }

    public Set<Integer> getReplicaBrokerIds() {
        return replicaBrokerIds;
    }

    public Set<Integer> getIsrBrokerIds() {
        return isrBrokerIds;
    }

}
