/*
 * Immutable wrapper around a map of string keys to ConnectorResponse entries, read from JSON
 * through a forced private constructor that skips unknown properties.
 */
package com.welridor.smm.kafka.services.connect.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.Value;

import java.util.Map;

@Value
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConnectorsResponse {

  /**
   * Stays null when the JSON has no such property.
   */
  private Map<String, ConnectorResponse> connectors;
}
