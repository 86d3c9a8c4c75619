/*
 * Builds an immutable schema registry client property map from a registry URL plus the entries of
 * an optional nested "properties" map; equality compares those built maps.
 */
package com.welridor.smm.kafka.common.config;

import com.welridor.registries.schemaregistry.client.SchemaRegistryClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SchemaRegistryClientConfig {

    private Map<String, Object> config;

    @SuppressWarnings("unchecked")
    public SchemaRegistryClientConfig(String schemaRegistryURL, Map<String, Object> config) {
        Map<String, Object> clientConfig = new HashMap<>();
        // The key is the enum constant's name, and the URL value is stored exactly as given, even
        // when null.
        clientConfig.put(SchemaRegistryClient.Configuration.SCHEMA_REGISTRY_URL.name(), schemaRegistryURL);
        // A missing "properties" entry is written back into the caller's map as an empty map. Its
        // entries go in after the URL, so a properties entry with the same key replaces the URL.
        Map<String, Object> properties= (Map<String, Object>)
                config.computeIfAbsent("properties",
                        s -> Collections.EMPTY_MAP);
        clientConfig.putAll(properties);
        this.config = Collections.unmodifiableMap(clientConfig);
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "SchemaRegistryClientConfig{" +
                "config='" + config + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchemaRegistryClientConfig that = (SchemaRegistryClientConfig) o;
        return Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(config);
    }
}
