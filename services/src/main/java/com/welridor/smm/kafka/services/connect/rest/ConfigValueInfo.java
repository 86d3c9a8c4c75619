package com.welridor.smm.kafka.services.connect.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

import java.util.List;

/**
 * The "value" of one config in Kafka Connect's validate answer; only the fields the service reads.
 */
@Value
@Builder
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigValueInfo {
  String name;
  /**
   * null when the answer has no errors field, because the forced no-args constructor starts it at
   * null.
   */
  List<String> errors;
}
