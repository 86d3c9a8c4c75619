/*
 * Immutable pair compared by both name and value. InMemoryStorageManager.find compares the value
 * with String.valueOf of the storable's field, so a number must be given in the form its toString
 * produces.
 */
package com.welridor.smm.storage.common.query;

import java.util.Objects;

/**
 * A field name and the value, as a string, that a found storable must have.
 */
public class QueryParam {
    private final String name;
    /**
     * A null value never matches, not even a null field, because String.valueOf of a null field
     * yields "null" and null does not equal that string; the string "null" does match a null
     * field.
     */
    private final String value;

    public QueryParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryParam that = (QueryParam) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return "QueryParam{name='" + name + "', value='" + value + "'}";
    }
}
