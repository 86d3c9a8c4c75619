/*
 * Wraps a list of TimelineMetricEntry values, one per time window, filled by Jackson from JSON or
 * by setMetrics.
 */
package com.welridor.smm.kafka.services.replication.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * A metric of Streams Replication Manager over time: one entry per time window.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimelineMetrics {
  @JsonProperty
  private List<TimelineMetricEntry> metrics;

  /**
   * Stores the given list itself, so a null argument leaves metrics() returning null.
   */
  public void setMetrics(List<TimelineMetricEntry> metrics) {
    this.metrics = metrics;
  }
}
