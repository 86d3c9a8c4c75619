/*
 * Holds one partition's identity together with its byte-in and byte-out values as a Jackson bean.
 * AggrTopicMetrics builds one for each partition in the topic metadata when partition metrics are
 * requested, and equals, hashCode and toString are based on the three fields.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AggrTopicPartitionMetrics {

    /**
     * Partition number, leader and the replica and in-sync broker sets; equals compares it last.
     */
    private AggrTopicPartitionInfo aggrTopicPartitionInfo;

    /**
     * bytesIn and bytesOut are single values that MetricUtils reduces from the partition's series
     * in AggrTopicMetrics.
     */
    private Long bytesIn;

    private Long bytesOut;

    /**
     * Needed by Jackson; all three fields stay null until they are set.
     */
    public AggrTopicPartitionMetrics() {
    }

    public AggrTopicPartitionMetrics(AggrTopicPartitionInfo aggrTopicPartitionInfo, Long bytesIn, Long bytesOut) {
        this.aggrTopicPartitionInfo = aggrTopicPartitionInfo;
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
    }

    public AggrTopicPartitionInfo getAggrTopicPartitionInfo() {
        return aggrTopicPartitionInfo;
    }

    public Long getBytesIn() {
        return bytesIn;
    }

    public Long getBytesOut() {
        return bytesOut;
    }

    public void setAggrTopicPartitionInfo(AggrTopicPartitionInfo aggrTopicPartitionInfo) {
        this.aggrTopicPartitionInfo = aggrTopicPartitionInfo;
    }

    public void setBytesIn(Long bytesIn) {
        this.bytesIn = bytesIn;
    }

    public void setBytesOut(Long bytesOut) {
        this.bytesOut = bytesOut;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AggrTopicPartitionMetrics)) return false;
        final AggrTopicPartitionMetrics other = (AggrTopicPartitionMetrics) o;
        // canEqual lets a subclass refuse to be equal to a base instance, so the check holds in
        // both directions.
        if (!other.canEqual(this)) return false;
        final Object this$bytesIn = this.getBytesIn();
        final Object other$bytesIn = other.getBytesIn();
        if (this$bytesIn == null ? other$bytesIn != null : !this$bytesIn.equals(other$bytesIn)) return false;
        final Object this$bytesOut = this.getBytesOut();
        final Object other$bytesOut = other.getBytesOut();
        if (this$bytesOut == null ? other$bytesOut != null : !this$bytesOut.equals(other$bytesOut)) return false;
        final Object this$aggrTopicPartitionInfo = this.getAggrTopicPartitionInfo();
        final Object other$aggrTopicPartitionInfo = other.getAggrTopicPartitionInfo();
        if (this$aggrTopicPartitionInfo == null ? other$aggrTopicPartitionInfo != null : !this$aggrTopicPartitionInfo.equals(other$aggrTopicPartitionInfo))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AggrTopicPartitionMetrics;
    }

    @Override
    public int hashCode() {
        // Uses the same scheme as the other beans, multiplier 59 and 43 for a null field, over the
        // same three fields that equals compares.
        final int PRIME = 59;
        int result = 1;
        final Object $bytesIn = this.getBytesIn();
        result = result * PRIME + ($bytesIn == null ? 43 : $bytesIn.hashCode());
        final Object $bytesOut = this.getBytesOut();
        result = result * PRIME + ($bytesOut == null ? 43 : $bytesOut.hashCode());
        final Object $aggrTopicPartitionInfo = this.getAggrTopicPartitionInfo();
        result = result * PRIME + ($aggrTopicPartitionInfo == null ? 43 : $aggrTopicPartitionInfo.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AggrTopicPartitionMetrics(aggrTopicPartitionInfo=" + this.getAggrTopicPartitionInfo() + ", bytesIn=" + this.getBytesIn() + ", bytesOut=" + this.getBytesOut() + ")";
    }
}
