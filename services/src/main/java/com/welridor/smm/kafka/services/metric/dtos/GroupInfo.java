/*
 * Jackson-bound consumer group with its id, state, active flag and partition assignments; unknown
 * JSON fields are skipped, and absent ones stay null.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public final class GroupInfo {
  private String id;
  private String state;
  private Boolean active;
  private Set<ConsumerPartitionAssignment> consumerPartitionAssignments;
}
