/*
 * Named sample config for a connector plugin; it is built with its builder, which Jackson also
 * uses to read it from JSON.
 */
package com.welridor.smm.kafka.services.connect.dtos;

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
public class SamplePluginConfig {
  String name;
  Map<String, Object> config;
}
