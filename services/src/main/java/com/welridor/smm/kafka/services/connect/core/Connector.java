/*
 * Immutable connector view holding name, worker, type, state, trace, config, tasks and topics.
 * Lombok generates getters, equality and a builder whose toBuilder copies an instance, and Jackson
 * reads JSON through that builder.
 */
package com.welridor.smm.kafka.services.connect.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import java.util.List;
import java.util.Map;

@Value
@Builder(toBuilder = true)
@Jacksonized
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Connector {

  private String name;
  private String workerId;
  private String type;
  private ConnectorState state;
  private String trace;
  private Map<String, Object> config;
  private List<Task> tasks;
  private ConnectorTopics topics;
}
