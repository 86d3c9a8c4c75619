/*
 * Jackson-bound pair of one configuration key's definition and its value, the shape of each entry
 * in the configs list of ConfigInfos, with unknown JSON fields ignored.
 */
package com.welridor.smm.kafka.services.connect.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@Builder
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigInfo {
  /**
   * Bound to the JSON field "definition", not the Java field name.
   */
  @JsonProperty("definition")
  ConfigKeyInfo configKey;

  @JsonProperty("value")
  ConfigValueInfo configValue;
}
