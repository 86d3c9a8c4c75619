/*
 * Holds one partition's consumption details for a group: lag, committed offset, log end offset,
 * the assigned member's ids and host, and the commit time. Jackson reads JSON into the private
 * fields through the private no-arg constructor and ignores unknown properties. Code that builds
 * one uses the public constructor, which fills every field. Equality, hashing and toString use all
 * seven fields.
 */
package com.welridor.smm.kafka.services.clients.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A partition consumed by a group: its lag, the committed offset, the log end offset and the member it is assigned to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PartitionAssignment {

    /**
     * The three offset fields are boxed, so a JSON answer that lacks one leaves it null. Objects
     * from the public constructor, which takes primitives, never have them null, but callers that
     * unbox a getter's result must allow for null.
     */
    @JsonProperty
    private Long lag;
    @JsonProperty
    private Long offset;
    @JsonProperty
    private Long logEndOffset;
    @JsonProperty
    private String consumerInstanceId;
    @JsonProperty
    private String clientId;
    @JsonProperty
    private String host;
    /**
     * Primitive, so a JSON answer without a commit time yields 0 rather than null.
     */
    @JsonProperty
    private long commitTimestamp;

    private PartitionAssignment() {
    }

    public PartitionAssignment(long lag, long offset, long logEndOffset, String consumerInstanceId, String clientId,
                               String host, long commitTimestamp) {
        this.lag = lag;
        this.offset = offset;
        this.logEndOffset = logEndOffset;
        this.consumerInstanceId = consumerInstanceId;
        this.clientId = clientId;
        this.host = host;
        this.commitTimestamp = commitTimestamp;
    }

    public Long lag() {
        return lag;
    }

    public Long offset() {
        return offset;
    }

    public Long logEndOffset() {
        return logEndOffset;
    }

    public String consumerInstanceId() {
        return consumerInstanceId;
    }

    public String clientId() {
        return clientId;
    }

    public String host() {
        return host;
    }

    public long commitTimestamp() {
        return commitTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PartitionAssignment that = (PartitionAssignment) o;
        // Boxed fields compare through Objects.equals, so two null lags count as equal.
        return commitTimestamp == that.commitTimestamp && Objects.equals(lag, that.lag) && Objects.equals(offset, that.offset)
                && Objects.equals(logEndOffset, that.logEndOffset) && Objects.equals(consumerInstanceId, that.consumerInstanceId)
                && Objects.equals(clientId, that.clientId) && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lag, offset, logEndOffset, consumerInstanceId, clientId, host, commitTimestamp);
    }

    @Override
    public String toString() {
        return "PartitionAssignment{lag=" + lag + ", offset=" + offset + ", logEndOffset=" + logEndOffset
                + ", consumerInstanceId='" + consumerInstanceId + "', clientId='" + clientId + "', host='" + host
                + "', commitTimestamp=" + commitTimestamp + '}';
    }
}
