/*
 * Maps one connector entry of Connect's expanded listing into nested immutable classes. Info holds
 * the config and type, while Status holds the connector's own status and its tasks' statuses.
 * Unknown JSON properties are ignored at every level.
 */
package com.welridor.smm.kafka.services.connect.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.connect.core.ConnectorState;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

import java.util.Collection;
import java.util.Map;

/**
 * One connector of Kafka Connect's GET /connectors?expand=status&amp;expand=info answer.
 */
@Value
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorConfigAndStatus {
  Info info;
  Status status;

  @Value
  @NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
  @AllArgsConstructor
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Info {
    Map<String, String> config;
    String type;
  }

  @Value
  @NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
  @AllArgsConstructor
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Status {
    ConnectorStatus connector;
    /**
     * Each entry is one TaskStatusResponse.
     */
    Collection<TaskStatusResponse> tasks;
  }

  @Value
  @NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
  @AllArgsConstructor
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ConnectorStatus {
    ConnectorState state;
    /**
     * Connect names this field worker_id, so the annotation maps it onto workerId; without it the
     * value would stay null.
     */
    @JsonProperty("worker_id")
    String workerId;
    String trace;
  }
}
