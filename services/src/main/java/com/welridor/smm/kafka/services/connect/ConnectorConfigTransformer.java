/*
 * Turns a config map with values of any type into a new map of strings, leaving the input map
 * untouched.
 */
package com.welridor.smm.kafka.services.connect;

import java.util.HashMap;
import java.util.Map;

/**
 * Kafka Connect takes connector configs as string values only.
 */
public final class ConnectorConfigTransformer {

  private ConnectorConfigTransformer() {
  }

  public static Map<String, String> transformValuesToString(Map<String, ?> config) {
    Map<String, String> transformed = new HashMap<>();
    for (Map.Entry<String, ?> entry : config.entrySet()) {
      // Null values stay null instead of becoming the text null; an Integer 8083 becomes 8083 as a
      // string.
      transformed.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
    }
    return transformed;
  }
}
