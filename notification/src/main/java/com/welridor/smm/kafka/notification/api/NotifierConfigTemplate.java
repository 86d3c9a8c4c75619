/*
 * Describes the config keys a notifier accepts as a list of Entry objects, each pairing a
 * ConfigField with its Validator, and indexes them by field name for lookups. validate walks a
 * NotifierConfiguration's config map and rejects any key that is not in the template or whose
 * value fails its validator. computeValue lets subclasses read a key and fills in the field's
 * default. Entries are stored as given and exposed read-only.
 */
package com.welridor.smm.kafka.notification.api;

import com.welridor.smm.kafka.common.config.ConfigField;
import com.welridor.smm.kafka.common.errors.ConfigValidationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NotifierConfigTemplate {

    protected final List<Entry> entries;
    protected final Map<String, Entry> entryMap;

    public NotifierConfigTemplate(List<Entry> entries) {
        Objects.requireNonNull(entries, "entries can not be null");
        this.entries = entries;
        this.entryMap = buildEntryMap(entries);
    }

    /**
     * A later entry with the same field name replaces an earlier one in the map, while entries()
     * still lists both.
     */
    private Map<String, Entry> buildEntryMap(List<Entry> entries) {
        Map<String, Entry> entriesMap = new HashMap<>();
        for (Entry entry : entries) {
            entriesMap.put(entry.configField.name(), entry);
        }
        return entriesMap;
    }

    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    public void validate(NotifierConfiguration notifierConfiguration) throws ConfigValidationException {
        // Only keys present in the config are checked, so a missing mandatory key passes here;
        // computeValue is where that case is rejected. A null config map throws
        // NullPointerException.
        for (Map.Entry<String, Object> configEntry : notifierConfiguration.config().entrySet()) {
            try {
                Entry entry = entryMap.get(configEntry.getKey());
                if (entry == null)
                    throw new ConfigValidationException("key is not defined in the template");
                entry.validator.validate(configEntry.getValue());
            } catch (ConfigValidationException ex) {
                // Puts the offending key in front of the message, for example "Error while
                // validating [key : url], key is not defined in the template", and passes on the
                // inner exception's cause rather than the exception itself.
                throw new ConfigValidationException("Error while validating [key : " + configEntry.getKey() + "], " + ex.getMessage(), ex.getCause());
            }
        }
    }

    protected final Object computeValue(Map<String, Object> config, String key) {
        // Writes the default into the caller's map when the key is absent or mapped to null; a
        // null default leaves the map unchanged, because computeIfAbsent records nothing for a
        // null result. A key not in the template throws NullPointerException from entryMap.get.
        Object value = config.computeIfAbsent(key, x -> entryMap.get(x).configField().defaultValue());
        // Example: key absent, default null and field mandatory gives IllegalArgumentException
        // "Property <key> must be given in config"; with a non-null default, the default is
        // returned instead.
        if (value == null && entryMap.get(key).configField().mandatory())
            throw new IllegalArgumentException("Property " + key + " must be given in config");
        return value;
    }

    public static final class Entry {
        private final ConfigField configField;
        private final ConfigField.Validator validator;

        public Entry(ConfigField configField, ConfigField.Validator validator) {
            Objects.requireNonNull(configField, "configField can not be null");
            Objects.requireNonNull(validator, "validator can not be null");
            this.configField = configField;
            this.validator = validator;
        }

        public ConfigField configField() {
            return configField;
        }

        public ConfigField.Validator validator() {
            return validator;
        }

        /**
         * Equality and hash use configField only, so two entries with different validators for the
         * same field are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Entry entry = (Entry) o;
            return Objects.equals(configField, entry.configField);
        }

        @Override
        public int hashCode() {
            return Objects.hash(configField);
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "configField=" + configField +
                    ", validator=" + validator +
                    '}';
        }
    }


    @Override
    public String toString() {
        return "NotifierConfigTemplate{" +
                "entries=" + entries +
                '}';
    }
}
