/*
 * Carries one config of a Kafka resource as read from an admin ConfigEntry, optionally enriched by
 * a TopicConfigDef. from copies the entry's name, value, source, flags and synonyms, and takes
 * description, valid values and type from the definition when one is given. Without a definition,
 * the entry's documentation is used, valid values are empty and type is null. Equality covers
 * every field, synonyms included, even though synonyms are left out of JSON.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.common.config.ConfigField;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.kafka.clients.admin.ConfigEntry;

/**
 * One config of a Kafka resource, with the description, valid values and type of its {@link TopicConfigDef} when it has one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class KafkaResourceConfigEntry {

    @JsonProperty
    private String name;
    @JsonProperty
    private String description;
    @JsonProperty
    private String value;
    @JsonProperty
    private ConfigEntry.ConfigSource source;
    @JsonProperty
    private boolean isSensitive;
    @JsonProperty
    private boolean isReadOnly;
    /**
     * Not serialized: synonyms stay available in Java through synonyms() but never reach the JSON
     * output.
     */
    @JsonIgnore
    private List<ConfigEntry.ConfigSynonym> synonyms;
    /**
     * Empty, not null, when the entry is built without a definition.
     */
    @JsonProperty
    private List<String> validValues;
    /**
     * null when no definition was supplied.
     */
    @JsonProperty
    private ConfigField.Type type;

    /**
     * No-argument constructor for Jackson; synonyms stay null after deserialization because that
     * field is ignored.
     */
    private KafkaResourceConfigEntry() {
    }

    public KafkaResourceConfigEntry(String name, String description, String value, ConfigEntry.ConfigSource source,
                                    boolean isSensitive, boolean isReadOnly, List<ConfigEntry.ConfigSynonym> synonyms,
                                    List<String> validValues, ConfigField.Type type) {
        this.name = name;
        this.description = description;
        this.value = value;
        this.source = source;
        this.isSensitive = isSensitive;
        this.isReadOnly = isReadOnly;
        this.synonyms = synonyms;
        this.validValues = validValues;
        this.type = type;
    }

    public static KafkaResourceConfigEntry from(ConfigEntry configEntry) {
        // Shorthand for the two-argument form with no definition.
        return from(configEntry, null);
    }

    public static KafkaResourceConfigEntry from(ConfigEntry configEntry, TopicConfigDef configDef) {
        // Each of the three definition-backed fields checks configDef separately. For example, a
        // null configDef with documentation "Segment size" yields that text, an empty valid-values
        // list and a null type.
        return new KafkaResourceConfigEntry(configEntry.name(),
                configDef != null ? configDef.getDescription() : configEntry.documentation(),
                configEntry.value(), configEntry.source(), configEntry.isSensitive(), configEntry.isReadOnly(),
                configEntry.synonyms(),
                configDef != null ? configDef.getValidValues() : Collections.emptyList(),
                configDef != null ? configDef.getType() : null);
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    public String value() {
        return value;
    }

    public ConfigEntry.ConfigSource source() {
        return source;
    }

    public boolean isSensitive() {
        return isSensitive;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public List<ConfigEntry.ConfigSynonym> synonyms() {
        return synonyms;
    }

    public List<String> validValues() {
        return validValues;
    }

    public ConfigField.Type type() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KafkaResourceConfigEntry that = (KafkaResourceConfigEntry) o;
        // Booleans and enums compare with ==, the rest through Objects.equals, so a null field
        // matches only null.
        return isSensitive == that.isSensitive && isReadOnly == that.isReadOnly && Objects.equals(name, that.name)
                && Objects.equals(description, that.description) && Objects.equals(value, that.value)
                && source == that.source && Objects.equals(synonyms, that.synonyms)
                && Objects.equals(validValues, that.validValues) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, value, source, isSensitive, isReadOnly, synonyms, validValues, type);
    }

    @Override
    public String toString() {
        // Prints only name, value and source.
        return "KafkaResourceConfigEntry{name='" + name + "', value='" + value + "', source=" + source + '}';
    }
}
