/*
 * Serializable copy of brokers' log-dir descriptions, built from Kafka's DescribeLogDirsResponse
 * types by converting each log dir with LogDirInfo.from.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.requests.DescribeLogDirsResponse;

/**
 * The log dirs of brokers: broker id to log dir path to {@link LogDirInfo}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class BrokerLogDirInfos {

    @JsonProperty
    private Map<Integer, Map<String, LogDirInfo>> entries;

    /**
     * No-argument constructor for Jackson, which fills entries through the annotated field.
     */
    private BrokerLogDirInfos() {
    }

    public BrokerLogDirInfos(Map<Integer, Map<String, LogDirInfo>> entries) {
        this.entries = entries;
    }

    @SuppressWarnings("deprecation")
    public static BrokerLogDirInfos from(Map<Integer, Map<String, DescribeLogDirsResponse.LogDirInfo>> brokerIdToLogDirInfos) {
        // New outer and inner maps are built, so the result shares no map with the input; paths
        // stay keyed as given.
        Map<Integer, Map<String, LogDirInfo>> entries = new HashMap<>();
        brokerIdToLogDirInfos.forEach((brokerId, logDirInfos) -> {
            Map<String, LogDirInfo> logDirs = new HashMap<>();
            logDirInfos.forEach((path, logDirInfo) -> logDirs.put(path, LogDirInfo.from(logDirInfo)));
            entries.put(brokerId, logDirs);
        });
        return new BrokerLogDirInfos(entries);
    }

    /**
     * Returns the held map itself, so changes made through it alter this object.
     */
    public Map<Integer, Map<String, LogDirInfo>> entries() {
        return entries;
    }
}
