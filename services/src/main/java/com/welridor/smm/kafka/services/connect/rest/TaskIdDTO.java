/*
 * Immutable Jackson value identifying a task by connector name and task number, bound by the Java
 * field names.
 */
package com.welridor.smm.kafka.services.connect.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskIdDTO {
  /**
   * Stays 0 when the JSON omits task.
   */
  int task;
  String connector;
}
