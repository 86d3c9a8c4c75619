/*
 * Converts one Kafka log dir description into a JSON-ready form keyed by this package's
 * TopicPartition.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.requests.DescribeLogDirsResponse;

/**
 * A log dir of a broker: its error (NONE when readable) and the replicas it holds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LogDirInfo {

    @JsonProperty
    private String error;
    /**
     * Keys are rebuilt from each Kafka topic partition's topic and partition number.
     */
    @JsonProperty
    private Map<TopicPartition, ReplicaInfo> replicaInfos;

    /**
     * No-argument constructor for Jackson.
     */
    private LogDirInfo() {
    }

    public LogDirInfo(String error, Map<TopicPartition, ReplicaInfo> replicaInfos) {
        this.error = error;
        this.replicaInfos = replicaInfos;
    }

    @SuppressWarnings("deprecation")
    public static LogDirInfo from(DescribeLogDirsResponse.LogDirInfo logDirInfo) {
        Map<TopicPartition, ReplicaInfo> replicaInfos = new HashMap<>();
        // Each replica is converted with ReplicaInfo.from into a fresh map, so the result shares
        // no map with the Kafka object.
        logDirInfo.replicaInfos.forEach((tp, replicaInfo) ->
                replicaInfos.put(new TopicPartition(tp.topic(), tp.partition()), ReplicaInfo.from(replicaInfo)));
        // The error enum is stored by its constant name as a String, so JSON carries the name
        // rather than the enum.
        return new LogDirInfo(logDirInfo.error.name(), replicaInfos);
    }

    public String error() {
        return error;
    }

    public Map<TopicPartition, ReplicaInfo> replicaInfos() {
        return replicaInfos;
    }
}
