/*
 * Immutable status of one connector task, holding worker, state and trace. Jackson creates it
 * through the private constructor, which starts every field at null, and then fills the fields
 * from JSON.
 */
package com.welridor.smm.kafka.services.connect.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welridor.smm.kafka.services.connect.core.TaskState;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.Value;

@Value
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class TaskResponse {

  private String workerId;
  private TaskState state;
  private String trace;
}
