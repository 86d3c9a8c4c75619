/*
 * Turns the core ClusterReplicationStats into the JSON response form, converting every flow entry
 * and tagging each with whether its target is the colocated cluster.
 */
package com.welridor.smm.kafka.services.replication.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.replication.core.ClusterReplicationStats;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.LinkedHashMap;
import java.util.Map;

@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class ClusterReplicationStatsDTO {
  @JsonProperty
  private final Map<String, ClusterReplicationStatsEntryDTO> clusterReplicationStatsEntryMap;

  public static ClusterReplicationStatsDTO from(ClusterReplicationStats clusterReplicationStats, String colocatedClusterAlias) {
    // A LinkedHashMap keeps the keys in the order the source map's forEach yields them, so the
    // response lists flows in that order.
    Map<String, ClusterReplicationStatsEntryDTO> entries = new LinkedHashMap<>();
    clusterReplicationStats.clusterReplicationStatsEntryMap().forEach((key, entry) ->
        entries.put(key, ClusterReplicationStatsEntryDTO.from(entry, colocatedClusterAlias)));
    return new ClusterReplicationStatsDTO(entries);
  }
}
