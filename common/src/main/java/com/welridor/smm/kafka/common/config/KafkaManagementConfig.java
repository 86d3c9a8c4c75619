/*
 * Wraps a single cache refresh interval in milliseconds, read from the JSON key
 * cache.refresh.interval.ms; unknown keys are ignored, and equality and hashing follow that one
 * value.
 */
package com.welridor.smm.kafka.common.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaManagementConfig {

    /**
     * The interval stays null when the key is missing, so callers that unbox it must handle null.
     */
    @JsonProperty("cache.refresh.interval.ms")
    private Long cacheRefreshIntervalMs;

    /**
     * Used by Jackson to create the object before it sets the field.
     */
    private KafkaManagementConfig() {
    }

    public KafkaManagementConfig(Long cacheRefreshIntervalMs) {
        this.cacheRefreshIntervalMs = cacheRefreshIntervalMs;
    }

    public Long cacheRefreshIntervalMs() {
        return cacheRefreshIntervalMs;
    }

    @Override
    public String toString() {
        return "KafkaManagementConfig{" +
                "cacheRefreshIntervalMs=" + cacheRefreshIntervalMs +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KafkaManagementConfig that = (KafkaManagementConfig) o;
        return Objects.equals(cacheRefreshIntervalMs, that.cacheRefreshIntervalMs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cacheRefreshIntervalMs);
    }
}
