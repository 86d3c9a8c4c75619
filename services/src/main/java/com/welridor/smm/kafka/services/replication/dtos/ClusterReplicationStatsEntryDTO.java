/*
 * Carries one replication flow in response form: the same values as ClusterReplicationStatsEntry,
 * with the three metrics published under names ending in Metric and an added colocation flag.
 */
package com.welridor.smm.kafka.services.replication.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.replication.core.ClusterReplicationStatsEntry;
import com.welridor.smm.kafka.services.replication.core.ReplicationStatus;
import com.welridor.smm.kafka.services.replication.core.TimelineMetricEntry;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.Objects;

@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class ClusterReplicationStatsEntryDTO {
  @JsonProperty
  private final String key;

  @JsonProperty
  private final String source;

  @JsonProperty
  private final String target;

  @JsonProperty
  private final ReplicationStatus status;

  @JsonProperty
  private final String statusReason;

  @JsonProperty
  private final int topicCount;

  @JsonProperty
  private final int partitionCount;

  @JsonProperty
  private final TimelineMetricEntry replicationLatencyMsMetric;

  @JsonProperty
  private final TimelineMetricEntry throughputBpsMetric;

  @JsonProperty
  private final TimelineMetricEntry checkpointLatencyMsMetric;

  /**
   * True when the flow's target alias equals the alias passed to from. For example, target "east"
   * with alias "east" gives true, and target "west" gives false.
   */
  @JsonProperty
  private final boolean targetClusterColocated;

  public static ClusterReplicationStatsEntryDTO from(ClusterReplicationStatsEntry entry, String colocatedClusterAlias) {
    // Objects.equals avoids a NullPointerException on a null target and yields true when target
    // and alias are both null. The metric objects are passed on as they are, not copied.
    return new ClusterReplicationStatsEntryDTO(entry.key(), entry.source(), entry.target(), entry.status(),
        entry.statusReason(), entry.topicCount(), entry.partitionCount(), entry.replicationLatencyMs(),
        entry.throughputBps(), entry.checkpointLatencyMs(), Objects.equals(entry.target(), colocatedClusterAlias));
  }
}
