/*
 * Builds the per-flow topic response: every TopicReplicationStatsEntry becomes a
 * TopicReplicationStatsEntryDTO. The two timeline maps and the colocation flag come from the
 * caller as already computed values.
 */
package com.welridor.smm.kafka.services.replication.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.replication.core.TopicReplicationStats;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The replicated topics of a replication flow, with the flow's throughput and replication latency over time
 * (window midpoint to average).
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class TopicReplicationStatsDTO {
  @JsonProperty
  private final Map<String, TopicReplicationStatsEntryDTO> replicationStatsByTopic;

  @JsonProperty
  private final Map<Long, Double> throughputTimelineMetrics;

  @JsonProperty
  private final Map<Long, Double> replicationLatencyTimelineMetrics;

  @JsonProperty
  private final boolean targetClusterColocated;

  /**
   * Takes throughput before latency, the reverse of TopicTimelineMetricsDTO.from, so arguments of
   * the same Map<Long, Double> type can be swapped without a compile error.
   */
  public static TopicReplicationStatsDTO from(TopicReplicationStats topicReplicationStats,
                                              Map<Long, Double> throughputTimelineMetrics,
                                              Map<Long, Double> replicationLatencyTimelineMetrics,
                                              boolean targetClusterColocated) {
    // LinkedHashMap preserves the source map's iteration order; a null replicationStatsByTopic map
    // makes forEach throw NullPointerException.
    Map<String, TopicReplicationStatsEntryDTO> entries = new LinkedHashMap<>();
    topicReplicationStats.replicationStatsByTopic().forEach((key, entry) ->
        entries.put(key, TopicReplicationStatsEntryDTO.from(entry)));
    // The timeline maps are stored as given, not copied.
    return new TopicReplicationStatsDTO(entries, throughputTimelineMetrics, replicationLatencyTimelineMetrics,
        targetClusterColocated);
  }
}
