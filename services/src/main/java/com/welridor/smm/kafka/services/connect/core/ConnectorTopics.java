/*
 * Immutable value that pairs a connector name with a collection of topic names, read from JSON
 * with any extra properties skipped.
 */
package com.welridor.smm.kafka.services.connect.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.Value;

import java.util.Collection;

@Value
@ToString
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConnectorTopics {

  private String connector;
  private Collection<String> topics;
}
