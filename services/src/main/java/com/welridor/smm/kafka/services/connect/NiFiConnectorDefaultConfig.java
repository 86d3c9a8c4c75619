package com.welridor.smm.kafka.services.connect;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Configs set on every Stateless NiFi connector sample, over those of the flow.
 */
public class NiFiConnectorDefaultConfig {

  private final Map<String, String> config;

  public NiFiConnectorDefaultConfig(Map<String, String> config) {
    // A null config becomes an empty map. Otherwise the map is copied before wrapping, so later
    // changes to the caller's map do not show here.
    this.config = config == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(config));
  }

  public Map<String, String> getConfig() {
    return config;
  }
}
