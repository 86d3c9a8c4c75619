package com.welridor.smm.kafka.common.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Connection settings of the Cloudera Manager API: {@code cm.metrics.service.name}, {@code cm.metrics.protocol},
 * {@code cm.metrics.host}, {@code cm.metrics.port} and, when CM asks for them, {@code cm.metrics.username} and
 * {@code cm.metrics.password}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CmServerClientConfig {

    /**
     * Bound to the JSON key "properties". The empty default means a missing key gives an empty
     * map, not null.
     */
    @JsonProperty("properties")
    private Map<String, Object> config = Collections.emptyMap();

    /**
     * Used by Jackson, which fills config through the field.
     */
    private CmServerClientConfig() {
    }

    public CmServerClientConfig(Map<String, Object> config) {
        // A null map becomes empty, so getConfig never returns null after this constructor. The
        // caller's map is kept as given, not copied.
        this.config = config != null ? config : Collections.emptyMap();
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(config, ((CmServerClientConfig) o).config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(config);
    }

    @Override
    public String toString() {
        // Prints only the keys, so values such as cm.metrics.password do not appear in the output.
        return "CmServerClientConfig{config=" + config.keySet() + '}';
    }
}
