/*
 * Immutable connector answer, with tasks in a map keyed by integer and topics as a list of
 * strings. Jackson builds it through the private no-arg constructor, whose force option starts
 * every field at null, and then fills the fields from JSON, ignoring unknown ones.
 */
package com.welridor.smm.kafka.services.connect.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welridor.smm.kafka.services.connect.core.ConnectorState;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.Value;

import java.util.List;
import java.util.Map;

@Value
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConnectorResponse {

  private String name;
  private String workerId;
  private String type;
  private ConnectorState state;
  private String trace;
  private Map<String, Object> config;
  private Map<Integer, TaskResponse> tasks;
  private List<String> topics;
}
