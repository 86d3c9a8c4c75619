package com.welridor.smm.kafka.services.replication.core;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.Map;

/**
 * The replicated topics of a replication flow, by topic name on the target cluster.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class TopicReplicationStats {
  /**
   * Keyed by topic name on the target cluster.
   */
  private final Map<String, TopicReplicationStatsEntry> replicationStatsByTopic;
}
