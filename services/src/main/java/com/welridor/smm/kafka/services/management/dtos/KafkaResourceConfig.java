/*
 * Value object that pairs a Kafka ConfigResource type and name with its config entries, using
 * field-based equality and hashing.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.kafka.common.config.ConfigResource;

/**
 * The configs of one Kafka resource (a topic, or a broker named by its id).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class KafkaResourceConfig {

    @JsonProperty
    private ConfigResource.Type type;
    @JsonProperty
    private String name;
    /**
     * Kept as a List, so the order of entries is part of equality.
     */
    @JsonProperty
    private List<KafkaResourceConfigEntry> resourceConfigs;

    private KafkaResourceConfig() {
    }

    /**
     * Stores the given list reference. The list may be null, and a null list compares equal only
     * to another null list.
     */
    public KafkaResourceConfig(ConfigResource.Type type, String name, List<KafkaResourceConfigEntry> resourceConfigs) {
        this.type = type;
        this.name = name;
        this.resourceConfigs = resourceConfigs;
    }

    public ConfigResource.Type type() {
        return type;
    }

    public String name() {
        return name;
    }

    /**
     * Exposes the stored list as a Collection without copying.
     */
    public Collection<KafkaResourceConfigEntry> resourceConfigs() {
        return resourceConfigs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KafkaResourceConfig that = (KafkaResourceConfig) o;
        // Equal when type, name and the entries, in the same order, all match; the type enum is
        // compared by identity.
        return type == that.type && Objects.equals(name, that.name) && Objects.equals(resourceConfigs, that.resourceConfigs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, resourceConfigs);
    }

    @Override
    public String toString() {
        return "KafkaResourceConfig{type=" + type + ", name='" + name + "', resourceConfigs=" + resourceConfigs + '}';
    }
}
