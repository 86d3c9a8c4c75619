/*
 * Wraps a map from notifier provider id to that provider's ConfigField list for JSON output, with
 * map-based equality.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.common.config.ConfigField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The configuration fields of each registered notifier provider, by provider id.
 */
public class NotifierConfigTemplates {

    @JsonProperty
    private Map<String, List<ConfigField>> notifierConfigTemplates;

    /**
     * No-argument constructor for Jackson.
     */
    private NotifierConfigTemplates() {
    }

    public NotifierConfigTemplates(Map<String, List<ConfigField>> notifierConfigTemplates) {
        // Copies the map, so later key changes on the argument don't reach this object. The lists
        // themselves are shared, and a null argument throws NullPointerException.
        this.notifierConfigTemplates = new HashMap<>(notifierConfigTemplates);
    }

    /**
     * Returns the internal map, not a copy.
     */
    public Map<String, List<ConfigField>> notifierConfigTemplates() {
        return notifierConfigTemplates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(notifierConfigTemplates, ((NotifierConfigTemplates) o).notifierConfigTemplates);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(notifierConfigTemplates);
    }

    @Override
    public String toString() {
        return "NotifierConfigTemplates{notifierConfigTemplates=" + notifierConfigTemplates + '}';
    }
}
