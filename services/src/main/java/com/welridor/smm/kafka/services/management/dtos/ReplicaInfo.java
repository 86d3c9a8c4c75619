package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.kafka.common.requests.DescribeLogDirsResponse;

/**
 * A replica in a log dir: its size in bytes, its lag behind the log end offset, and whether it is a future replica.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ReplicaInfo {

    @JsonProperty
    private long size;
    @JsonProperty
    private long offsetLag;
    @JsonProperty
    private boolean isFuture;

    private ReplicaInfo() {
    }

    /**
     * size and offsetLag are taken as given, with no range check.
     */
    public ReplicaInfo(long size, long offsetLag, boolean isFuture) {
        this.size = size;
        this.offsetLag = offsetLag;
        this.isFuture = isFuture;
    }

    /**
     * Copies the public fields of Kafka's deprecated response type, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public static ReplicaInfo from(DescribeLogDirsResponse.ReplicaInfo replicaInfo) {
        return new ReplicaInfo(replicaInfo.size, replicaInfo.offsetLag, replicaInfo.isFuture);
    }

    public long size() {
        return size;
    }

    public long offsetLag() {
        return offsetLag;
    }

    public boolean isFuture() {
        return isFuture;
    }
}
