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
 * Replication stats of one topic of a replication flow, as Streams Replication Manager reports them; {@code topic} is
 * the (remote) topic on the target cluster, {@code upstreamTopic} its name on the source cluster.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopicReplicationStatsEntry {
  @JsonProperty
  private String key;

  @JsonProperty
  private String upstreamTopic;

  @JsonProperty
  private String topic;

  @JsonProperty
  private String sourceCluster;

  @JsonProperty
  private String targetCluster;

  /**
   * Primitive fields read as 0 when the JSON omits them.
   */
  @JsonProperty
  private int partitionCount;

  /**
   * A missing lag therefore reads as 0, the same as no lag.
   */
  @JsonProperty
  private long replicationLag;

  /**
   * The three timeline metrics stay null when the JSON omits them.
   */
  @JsonProperty
  private TimelineMetricEntry replicationLatencyMs;

  @JsonProperty
  private TimelineMetricEntry throughputBps;

  @JsonProperty
  private TimelineMetricEntry checkpointLatencyMs;
}
