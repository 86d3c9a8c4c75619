/*
 * Primary key made of a map from schema field to value, compared and hashed through that map
 * alone. Because Map equality compares entries, two keys with the same field-value pairs are equal
 * whatever the map class or insertion order.
 */
package com.welridor.smm.storage;

import com.welridor.smm.storage.common.Schema;

import java.util.Map;
import java.util.Objects;

public class PrimaryKey {
    private final Map<Schema.Field, Object> fieldsToVal;

    public PrimaryKey(Map<Schema.Field, Object> fieldsToVal) {
        // The given map is stored as it is, not copied, so callers must not change it once the key
        // sits in a hash map, or its hash code changes and lookups miss the entry.
        this.fieldsToVal = fieldsToVal;
    }

    public Map<Schema.Field, Object> getFieldsToVal() {
        return fieldsToVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(fieldsToVal, ((PrimaryKey) o).fieldsToVal);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldsToVal);
    }

    @Override
    public String toString() {
        return "PrimaryKey{fieldsToVal=" + fieldsToVal + '}';
    }
}
