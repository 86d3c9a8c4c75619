package com.welridor.smm.kafka.common.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the brokers' Kafka Metrics API is (asked on the host of each partition leader), under "properties":
 * {@code protocol} (default http), {@code port}, {@code path} (default /api/v1/lineage), and the lineage cache's
 * {@code cache_expiration_millis} and {@code cache_maximum_size}. Absent from the configuration means lineage is not configured.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaMetricsApiClientConfig {

    /**
     * Defaults of cache_expiration_millis (60_000 ms, one minute) and cache_maximum_size (1_000).
     */
    public static final Integer CACHE_EXPIRATION_MILLIS_DEFAULT = 60_000;
    public static final Integer CACHE_MAXIMUM_SIZE_DEFAULT = 1_000;

    @JsonProperty
    private Map<String, Object> properties = new HashMap<>();
}
