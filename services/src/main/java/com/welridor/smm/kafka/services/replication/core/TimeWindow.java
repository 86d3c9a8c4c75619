package com.welridor.smm.kafka.services.replication.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The time range, in epoch millis, that a metric value of Streams Replication Manager covers.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeWindow {
  /**
   * Boxed values: any bound missing from the JSON stays null.
   */
  @JsonProperty
  private Long start;

  @JsonProperty
  private Long end;

  /**
   * Taken from the payload as is; nothing here checks that it lies between start and end.
   */
  @JsonProperty
  private Long midpoint;

  @JsonProperty
  private String description;
}
