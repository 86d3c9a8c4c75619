/*
 * Status of one task within a connector's status, holding id, state, worker and trace.
 */
package com.welridor.smm.kafka.services.connect.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.connect.core.TaskState;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskStatusResponse {
  /**
   * Primitive, so a missing id reads as 0.
   */
  int id;
  TaskState state;
  /**
   * Maps the JSON worker_id onto workerId.
   */
  @JsonProperty("worker_id")
  String workerId;
  String trace;
}
