/*
 * Copies one topic's replication stats field by field into response form for
 * TopicReplicationStatsDTO. Unlike the cluster entry DTO, it keeps the metric field names
 * unchanged and carries no colocation flag.
 */
package com.welridor.smm.kafka.services.replication.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.replication.core.TimelineMetricEntry;
import com.welridor.smm.kafka.services.replication.core.TopicReplicationStatsEntry;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class TopicReplicationStatsEntryDTO {
  @JsonProperty
  private final String key;

  @JsonProperty
  private final String upstreamTopic;

  @JsonProperty
  private final String topic;

  @JsonProperty
  private final String sourceCluster;

  @JsonProperty
  private final String targetCluster;

  @JsonProperty
  private final int partitionCount;

  @JsonProperty
  private final long replicationLag;

  @JsonProperty
  private final TimelineMetricEntry replicationLatencyMs;

  @JsonProperty
  private final TimelineMetricEntry throughputBps;

  @JsonProperty
  private final TimelineMetricEntry checkpointLatencyMs;

  /**
   * Passes the source's TimelineMetricEntry objects themselves, so later setAvg or setRange calls
   * on them change this DTO's metrics too. The constructor arguments follow field order, so a new
   * field must be added to both in the same position.
   */
  public static TopicReplicationStatsEntryDTO from(TopicReplicationStatsEntry entry) {
    return new TopicReplicationStatsEntryDTO(entry.key(), entry.upstreamTopic(), entry.topic(), entry.sourceCluster(),
        entry.targetCluster(), entry.partitionCount(), entry.replicationLag(), entry.replicationLatencyMs(),
        entry.throughputBps(), entry.checkpointLatencyMs());
  }
}
