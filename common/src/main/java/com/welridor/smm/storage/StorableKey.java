/*
 * Identifies a storable by namespace plus primary key, and equality and hash use both, so one
 * primary key in two namespaces gives two distinct keys. AbstractStorable builds a new one on each
 * call from getNameSpace and getPrimaryKey, and InMemoryStorageManager splits it back into these
 * two parts to reach its nested maps. Either part may be null, since the comparisons go through
 * Objects.equals and Objects.hash.
 */
package com.welridor.smm.storage;

import java.util.Objects;

public class StorableKey {
    private final String nameSpace;
    private final PrimaryKey primaryKey;

    public StorableKey(String nameSpace, PrimaryKey primaryKey) {
        this.nameSpace = nameSpace;
        this.primaryKey = primaryKey;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StorableKey that = (StorableKey) o;
        return Objects.equals(nameSpace, that.nameSpace) && Objects.equals(primaryKey, that.primaryKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nameSpace, primaryKey);
    }

    @Override
    public String toString() {
        return "StorableKey{nameSpace='" + nameSpace + "', primaryKey=" + primaryKey + '}';
    }
}
