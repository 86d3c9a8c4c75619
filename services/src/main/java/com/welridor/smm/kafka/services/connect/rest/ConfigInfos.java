package com.welridor.smm.kafka.services.connect.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

import java.util.List;

/**
 * <code>
 * Sample JSON of ConfigInfos
 * {
 *     "name": "local-console-sink",
 *     "error_count": 0,
 *     "groups": [
 *         "Common",
 *         "Transforms",
 *         "Predicates",
 *         "Error Handling"
 *     ],
 *     "configs": [{
 *         "definition": {
 *             "name": "config.action.reload",
 *             "type": "STRING",
 *             "required": false,
 *             "default_value": "restart",
 *             "importance": "LOW",
 *             "documentation": "The action that Connect should take on the connector when changes in external
 *                               configuration providers result in a change in the connector's configuration properties.
 *                               A value of 'none' indicates that Connect will do nothing. A value of 'restart' indicates
 *                               that Connect should restart/reload the connector with the updated configuration
 *                               properties.The restart may actually be scheduled in the future if the external configuration
 *                               provider indicates that a configuration value will expire in the future.",
 *             "group": "Common",
 *             "width": "MEDIUM",
 *             "display_name": "Reload Action",
 *             "dependents": [],
 *             "order": 6
 *         },
 *         "value": {
 *             "name": "config.action.reload",
 *             "value": "restart",
 *             "recommended_values": [],
 *             "errors": [],
 *             "visible": true
 *          }
 *    }]
 * }
 * </code>
 */
@Value
@Builder
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigInfos {

  /**
   * A boxed Long stays null when "error_count" is absent, unlike a primitive, which would default
   * to 0. The sample's "name" and "groups" keys have no field and are dropped by ignoreUnknown.
   * "configs" binds by the Lombok getter name. The forced private no-args constructor lets Jackson
   * build this immutable value before setting fields reflectively.
   */
  @JsonProperty("error_count")
  Long errorCount;

  // TODO: Add type for groups.

  List<ConfigInfo> configs;
}
