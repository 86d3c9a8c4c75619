/*
 * Holds one partition's lag, committed and log-end offsets, commit timestamp and assignment
 * details as a final Jackson-bound value.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public final class ConsumerPartitionAssignment {
  @JsonProperty
  private Long lag;
  @JsonProperty
  private Long committedOffset;
  /**
   * The JSON key must be spelled logEndoffset; other casings are ignored as unknown.
   */
  @JsonProperty
  private Long logEndoffset;
  @JsonProperty
  private Long committedOffsetTimeStamp;

  @JsonProperty
  private AssignmentInfo assignmentInfo;
}
