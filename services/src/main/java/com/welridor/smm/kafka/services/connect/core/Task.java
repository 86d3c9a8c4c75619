/*
 * Immutable task record that is built through a builder, which Jackson also uses for
 * deserialization while skipping unknown properties.
 */
package com.welridor.smm.kafka.services.connect.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import java.util.Map;

@Value
@Builder
@Jacksonized
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Task {

  /**
   * A primitive int, so it is zero when the builder never sets it.
   */
  private int id;
  private String workerId;
  private TaskState state;
  private Map<String, String> config;
  private String trace;
}
