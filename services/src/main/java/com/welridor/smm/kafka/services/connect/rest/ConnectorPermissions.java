package com.welridor.smm.kafka.services.connect.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

import java.util.Map;

/**
 * The forced private constructor starts every field as null or false until Jackson sets it.
 * Unknown JSON keys are ignored.
 */
@Value
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorPermissions {
  /**
   * Map of client id to Permissions for that client.
   */
  @JsonProperty("permissions")
  Map<String, Permissions> permissions;

  /**
   * If the create flag is set. i.e. creation of connectors is allowed.
   */
  @JsonProperty(value = "createAllowed", defaultValue = "true")
  boolean createAllowed;
}
