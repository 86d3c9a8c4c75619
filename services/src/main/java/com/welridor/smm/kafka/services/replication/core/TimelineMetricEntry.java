/*
 * Holds one averaged metric value and the window it covers. No all-arguments constructor exists,
 * so Jackson or the setters fill it, and entry classes embed it by reference.
 */
package com.welridor.smm.kafka.services.replication.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The average of a metric over a {@link TimeWindow}.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimelineMetricEntry {
  /**
   * Boxed, so a missing average stays null instead of 0.
   */
  @JsonProperty
  private Double avg;

  @JsonProperty
  private TimeWindow range;

  public void setAvg(Double avg) {
    this.avg = avg;
  }

  public void setRange(TimeWindow range) {
    this.range = range;
  }
}
