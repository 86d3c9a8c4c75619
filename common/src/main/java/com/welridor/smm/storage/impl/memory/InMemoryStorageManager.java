/*
 * Implements the storage contract with nested concurrent maps, from namespace to primary key to
 * the storable object itself. Each write is one atomic map call (putIfAbsent, put, replace or
 * remove), so add and update test for existence and write in the same step. list, find and search
 * all run a predicate over one namespace's values through select, and find and search read fields
 * through Storable.toMap. nextId combines the highest id stored now with a per-namespace counter,
 * so ids keep growing even after the storable with the highest id is removed.
 */
package com.welridor.smm.storage.impl.memory;

import com.welridor.smm.storage.PrimaryKey;
import com.welridor.smm.storage.Storable;
import com.welridor.smm.storage.StorableKey;
import com.welridor.smm.storage.StorageManager;
import com.welridor.smm.storage.common.query.QueryParam;
import com.welridor.smm.storage.exception.StorageException;
import com.welridor.smm.storage.search.SearchQuery;
import com.welridor.smm.storage.search.WhereClause;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Keeps the storables themselves in memory, by namespace and primary key; nothing survives a restart.
 */
public class InMemoryStorageManager implements StorageManager {

    /**
     * The outer key is the namespace and the inner key the primary key; inner maps are made on
     * first use and are not removed when they become empty.
     */
    private final ConcurrentMap<String, ConcurrentMap<PrimaryKey, Storable>> storage = new ConcurrentHashMap<>();
    /**
     * Last id handed out per namespace by nextId, kept apart from the stored objects so that
     * removing a storable does not let its id be handed out again.
     */
    private final ConcurrentMap<String, Long> lastIds = new ConcurrentHashMap<>();

    public InMemoryStorageManager() {
    }

    private ConcurrentMap<PrimaryKey, Storable> namespace(String namespace) {
        // computeIfAbsent makes the inner map atomically, so concurrent first writers to a
        // namespace share one map; reads such as get also create an empty namespace.
        return storage.computeIfAbsent(namespace, ns -> new ConcurrentHashMap<>());
    }

    @Override
    public void add(Storable storable) throws StorageException {
        // putIfAbsent returns the earlier mapping, so a non-null result means the key was taken,
        // and the stored object stays as it was.
        Storable existing = namespace(storable.getNameSpace()).putIfAbsent(storable.getPrimaryKey(), storable);
        if (existing != null) {
            throw new StorageException("Storable with key " + storable.getStorableKey() + " already exists");
        }
    }

    @Override
    public void addOrUpdate(Storable storable) throws StorageException {
        namespace(storable.getNameSpace()).put(storable.getPrimaryKey(), storable);
    }

    @Override
    public void update(Storable storable) throws StorageException {
        // replace writes only when a mapping exists and returns the old value, or null when there
        // was none.
        if (namespace(storable.getNameSpace()).replace(storable.getPrimaryKey(), storable) == null) {
            throw new StorageException("No storable exists with key " + storable.getStorableKey());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Storable> T remove(StorableKey key) throws StorageException {
        // The cast to T is unchecked, so a stored object of another type fails with
        // ClassCastException only where the caller assigns the result.
        return (T) namespace(key.getNameSpace()).remove(key.getPrimaryKey());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Storable> T get(StorableKey key) throws StorageException {
        // An unknown key or namespace gives null, and the namespace is left behind as an empty
        // map.
        return (T) namespace(key.getNameSpace()).get(key.getPrimaryKey());
    }

    @Override
    public <T extends Storable> Collection<T> list(String namespace) throws StorageException {
        // The predicate accepts everything, so list copies the whole namespace into a new list.
        return select(namespace, storable -> true);
    }

    @Override
    public <T extends Storable> Collection<T> find(String namespace, List<QueryParam> queryParams) throws StorageException {
        return select(namespace, storable -> {
            // toMap reflects over every stored storable on every call, so find scans the whole
            // namespace each time.
            Map<String, Object> fields = storable.toMap();
            // An empty params list matches every storable, because allMatch on an empty stream is
            // true; a Long field 42 matches "42" but not "042".
            return queryParams.stream()
                    .allMatch(param -> Objects.equals(param.getValue(), String.valueOf(fields.get(param.getName()))));
        });
    }

    @Override
    public <T extends Storable> Collection<T> search(SearchQuery searchQuery) throws StorageException {
        WhereClause whereClause = searchQuery.getWhereClause();
        // A query with no where clause has no filter and returns the same as list.
        if (whereClause == null) {
            return list(searchQuery.getNameSpace());
        }
        return select(searchQuery.getNameSpace(), storable -> {
            Map<String, Object> fields = storable.toMap();
            // Every predicate must hold; a field absent from toMap reads as null, which EQ matches
            // only against a null value and LT never matches.
            return whereClause.getPredicates().stream()
                    .allMatch(predicate -> matches(fields.get(predicate.getField()), predicate));
        });
    }

    @Override
    public Long nextId(String namespace) throws StorageException {
        // Highest id among stored storables, skipping null ids, or 0 when there are none, so a
        // fresh namespace starts at 1.
        long maxStoredId = namespace(namespace).values().stream()
                .map(Storable::getId)
                .filter(Objects::nonNull)
                .mapToLong(Long::longValue)
                .max()
                .orElse(0L);
        // merge is atomic per key: the first call stores maxStoredId + 1, later calls take the
        // larger of last + 1 and maxStoredId + 1. With last 5 and a stored id 9 the result is 10;
        // with last 5 and id 5 removed it is still 6.
        return lastIds.merge(namespace, maxStoredId + 1, (last, next) -> Math.max(last + 1, next));
    }

    @SuppressWarnings("unchecked")
    private <T extends Storable> Collection<T> select(String namespace, Predicate<Storable> filter) {
        // The values view is weakly consistent, so writes during the scan may or may not be seen;
        // the caller gets a new list of its own.
        return namespace(namespace).values().stream()
                .filter(filter)
                .map(storable -> (T) storable)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Tests one predicate against one field value, with EQ and LT as the only cases.
     */
    private static boolean matches(Object fieldValue, WhereClause.Predicate predicate) {
        Object value = predicate.getValue();
        switch (predicate.getOperation()) {
            case EQ:
                // Two Numbers compare by numeric value, so Integer 5 equals Long 5, which
                // Objects.equals would reject; any other pair uses equals.
                return fieldValue instanceof Number && value instanceof Number
                        ? compare((Number) fieldValue, (Number) value) == 0
                        : Objects.equals(fieldValue, value);
            case LT:
                // Only number-to-number and string-to-string pairs can be ordered; mixed or null
                // operands give false, not an error.
                if (fieldValue instanceof Number && value instanceof Number) {
                    return compare((Number) fieldValue, (Number) value) < 0;
                }
                if (fieldValue instanceof String && value instanceof String) {
                    // Strings compare by char code, so "10" is less than "9".
                    return ((String) fieldValue).compareTo((String) value) < 0;
                }
                return false;
            default:
                // Reached only for an Operation constant that has no case above.
                throw new UnsupportedOperationException("Unsupported operation: " + predicate.getOperation());
        }
    }

    private static int compare(Number left, Number right) {
        // Going through toString lets Integer, Long, Double and BigDecimal compare exactly, so 5
        // and 5.0 compare equal; a Double NaN or Infinity makes the BigDecimal constructor throw
        // NumberFormatException.
        return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
    }
}
