/*
 * Supplies a storable's combined key and a field map read by reflection, while subclasses provide
 * the namespace and primary key. getId returns null here, and InMemoryStorageManager.nextId skips
 * null ids when it looks for the highest stored id.
 */
package com.welridor.smm.storage.catalog;

import com.welridor.smm.storage.Storable;
import com.welridor.smm.storage.StorableKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the storables: the key is made of the namespace and the primary key, the fields are read by reflection.
 */
public abstract class AbstractStorable implements Storable {

    @Override
    public StorableKey getStorableKey() {
        return new StorableKey(getNameSpace(), getPrimaryKey());
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> fieldsToVal = new HashMap<>();
        // Walks from the concrete class up to, but not including, AbstractStorable, so fields of
        // intermediate subclasses are read and this class's own are not.
        for (Class<?> clazz = getClass(); clazz != AbstractStorable.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                // Static and synthetic fields are left out, so only per-instance state appears in
                // the map.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // Subclasses are visited first and putIfAbsent keeps an existing value, so a
                    // field hiding a same-named superclass field wins. putIfAbsent also replaces a
                    // null mapping, so a null subclass field lets the superclass field's value
                    // show instead.
                    fieldsToVal.putIfAbsent(field.getName(), field.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Can not read field " + field.getName() + " of " + clazz.getName(), e);
                }
            }
        }
        return fieldsToVal;
    }
}
