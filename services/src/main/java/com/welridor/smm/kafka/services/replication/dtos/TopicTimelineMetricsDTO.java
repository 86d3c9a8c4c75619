/*
 * Holds one topic's latency and throughput timelines and the colocation flag for the response;
 * from only forwards its arguments to the constructor.
 */
package com.welridor.smm.kafka.services.replication.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Map;

/**
 * Replication latency and throughput of one replicated topic over time (window midpoint to average).
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class TopicTimelineMetricsDTO {
  @JsonProperty
  private final Map<Long, Double> replicationLatencyTimelineMetrics;

  @JsonProperty
  private final Map<Long, Double> throughputTimelineMetrics;

  @JsonProperty
  private final boolean targetClusterColocated;

  /**
   * Latency comes before throughput here, the reverse of TopicReplicationStatsDTO.from. Without
   * fluent accessors, Lombok names the getters getReplicationLatencyTimelineMetrics and
   * isTargetClusterColocated.
   */
  public static TopicTimelineMetricsDTO from(Map<Long, Double> replicationLatencyTimelineMetrics,
                                             Map<Long, Double> throughputTimelineMetrics,
                                             boolean targetClusterColocated) {
    return new TopicTimelineMetricsDTO(replicationLatencyTimelineMetrics, throughputTimelineMetrics,
        targetClusterColocated);
  }
}
