/*
 * Builds an immutable Kafka AdminClient property map from a bootstrap server string, two default
 * timeouts of 120000 ms, and an optional nested "properties" map. The entries of that map are
 * applied last, so they override the defaults. getRequestTimeoutMs reads the effective request
 * timeout back out of the built map.
 */
package com.welridor.smm.kafka.common.config;

import com.welridor.smm.kafka.common.errors.SMMConfigurationException;
import org.apache.kafka.clients.admin.AdminClientConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class KafkaAdminClientConfig {

    private static final long DEFAULT_ADMIN_CLIENT_TIMEOUT_MS = 120000;

    private Map<String, Object> config;

    public KafkaAdminClientConfig(String bootstrapServers) {
        this(bootstrapServers,new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    public KafkaAdminClientConfig(String bootstrapServerString,
                                  Map<String, Object> config) {
        // A null or empty server list fails at once, and the exception carries the field name.
        if(bootstrapServerString == null || bootstrapServerString.isEmpty()) {
            throw new SMMConfigurationException(getClass(), "kafkaBootstrapServers");
        }

        Map<String, Object> adminConfigs = new HashMap<>();
        adminConfigs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServerString);
        // timeouts are int-typed client configs, so they are stored as Integer
        adminConfigs.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, (int) DEFAULT_ADMIN_CLIENT_TIMEOUT_MS);
        adminConfigs.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, (int) DEFAULT_ADMIN_CLIENT_TIMEOUT_MS);

        // When the key is absent, computeIfAbsent stores an empty map under "properties" in the
        // caller's map, so that map must be mutable. An existing entry that is not a Map throws
        // ClassCastException here.
        Map<String, Object> properties= (Map<String, Object>)
                config.computeIfAbsent("properties",
                        s -> Collections.emptyMap());

        // These entries go in after the defaults, so a user value such as request.timeout.ms=30000
        // replaces 120000.
        adminConfigs.putAll(properties);
        this.config = Collections.unmodifiableMap(adminConfigs);
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    /**
     * Accepts Integer or Long values; any other type, such as the string "30000" supplied through
     * properties, falls back to 120000.
     */
    public long getRequestTimeoutMs() {
        long timeout = DEFAULT_ADMIN_CLIENT_TIMEOUT_MS;
        Object value = config.get(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG);
        if (value instanceof Integer) {
            timeout = ((Integer) value).longValue();
        } else if (value instanceof Long) {
            timeout = (Long) value;
        }
        return timeout;
    }

    @Override
    public String toString() {
        return "KafkaAdminClientConfig{" +
                "config='" + config + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KafkaAdminClientConfig that = (KafkaAdminClientConfig) o;
        return Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(config);
    }
}
