package com.welridor.smm.storage;

import java.util.Map;

/**
 * An entity kept by a {@link StorageManager}.
 */
public interface Storable {

    String getNameSpace();

    PrimaryKey getPrimaryKey();

    /**
     * The namespace and primary key together form the key a StorageManager keeps this entity
     * under.
     */
    StorableKey getStorableKey();

    Long getId();

    /**
     * @return the entity's field values by field name.
     */
    Map<String, Object> toMap();
}
