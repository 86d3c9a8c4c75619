/*
 * Builds mutable HashMaps from one to three key-value pairs, each overload reusing the next
 * smaller one and then adding its own last pair.
 */
package com.welridor.smm.kafka.common.utils;

import java.util.HashMap;

public final class HashMaps {
    private HashMaps() {
    }

    public static <K, V> HashMap<K, V> create(K k1, V v1) {
        HashMap<K, V> map = new HashMap<>();
        map.put(k1, v1);
        return map;
    }

    public static <K, V> HashMap<K, V> create(K k1, V v1, K k2, V v2) {
        // Pairs are put in argument order, so a repeated key keeps the later value; create(a, 1,
        // a, 2) maps a to 2.
        HashMap<K, V> map = create(k1, v1);
        map.put(k2, v2);
        return map;
    }

    public static <K, V> HashMap<K, V> create(K k1, V v1, K k2, V v2, K k3, V v3) {
        HashMap<K, V> map = create(k1, v1, k2, v2);
        map.put(k3, v3);
        return map;
    }
}
