/*
 * Jackson fills this record of one replication flow from JSON through the private no-argument
 * constructor and the annotated fields, ignoring unknown properties. Code builds it with the
 * all-arguments constructor and reads it through fluent accessors such as source() and target().
 * ClusterReplicationStatsEntryDTO.from copies it into the response form.
 */
package com.welridor.smm.kafka.services.replication.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Replication stats of one replication flow (source cluster to target cluster), as Streams Replication Manager
 * reports them.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterReplicationStatsEntry {
  @JsonProperty
  private String key;

  @JsonProperty
  private String source;

  @JsonProperty
  private String target;

  @JsonProperty
  private ReplicationStatus status;

  @JsonProperty
  private String statusReason;

  /**
   * A primitive, so a count missing from the JSON stays 0 rather than null.
   */
  @JsonProperty
  private int topicCount;

  @JsonProperty
  private int partitionCount;

  @JsonProperty
  private TimelineMetricEntry replicationLatencyMs;

  @JsonProperty
  private TimelineMetricEntry throughputBps;

  @JsonProperty
  private TimelineMetricEntry checkpointLatencyMs;
}
