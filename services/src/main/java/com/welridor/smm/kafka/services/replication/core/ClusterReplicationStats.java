/*
 * Holds the reported replication flows in one final map field, read through the fluent accessor
 * clusterReplicationStatsEntryMap(); ClusterReplicationStatsDTO.from walks this map entry by
 * entry.
 */
package com.welridor.smm.kafka.services.replication.core;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.Map;

/**
 * The replication flows Streams Replication Manager reports, by key.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class ClusterReplicationStats {
  private final Map<String, ClusterReplicationStatsEntry> clusterReplicationStatsEntryMap;
}
