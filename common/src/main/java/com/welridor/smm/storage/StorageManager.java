package com.welridor.smm.storage;

import com.welridor.smm.storage.common.query.QueryParam;
import com.welridor.smm.storage.exception.StorageException;
import com.welridor.smm.storage.search.SearchQuery;

import java.util.Collection;
import java.util.List;

/**
 * Keeps {@link Storable}s by namespace and primary key.
 */
public interface StorageManager {

    /**
     * Adds the given storable, fails with {@link StorageException} when its key is already stored.
     */
    void add(Storable storable) throws StorageException;

    /**
     * add throws on a key that is already stored, and update throws on a missing one. Keys compare
     * by namespace and primary key values, so the instance passed here need not be the one stored.
     */
    void addOrUpdate(Storable storable) throws StorageException;

    /**
     * Replaces the stored storable of the same key, fails with {@link StorageException} when there is none.
     */
    void update(Storable storable) throws StorageException;

    /**
     * @return the removed storable, or null when nothing was stored under the key.
     */
    <T extends Storable> T remove(StorableKey key) throws StorageException;

    /**
     * @return the stored storable, or null when nothing is stored under the key.
     */
    <T extends Storable> T get(StorableKey key) throws StorageException;

    <T extends Storable> Collection<T> list(String namespace) throws StorageException;

    /**
     * @return the storables of the namespace whose fields, as strings, equal the values of all the given params.
     */
    <T extends Storable> Collection<T> find(String namespace, List<QueryParam> queryParams) throws StorageException;

    <T extends Storable> Collection<T> search(SearchQuery searchQuery) throws StorageException;

    /**
     * @return an id not yet handed out nor stored in the namespace.
     */
    Long nextId(String namespace) throws StorageException;
}
