/*
 * Holds the identity of a metric in the store: its name, its sorted tag names, its value type and
 * whether one value covers the whole time span. Both from and the Builder pass through a static
 * concurrent interning map, so every distinct combination has a single shared instance. The tag
 * set is copied into a TreeSet and wrapped unmodifiable, which keeps it sorted and fixed after
 * construction, so equals and hashCode stay stable for the interning map's keys.
 */
package com.welridor.smm.kafka.services.metric;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Name of a metric in the metrics store with the names of its tags, the type of its values and whether a single
 * value covers the whole time span (a sum). Instances are interned: equal names are the same object.
 */
public final class MetricName {

    /**
     * Maps each name to itself so lookups return the first stored instance; nothing in this class
     * removes entries, so it grows by one per distinct combination.
     */
    private static final ConcurrentMap<MetricName, MetricName> NAMES = new ConcurrentHashMap<>();

    private final String name;
    private final SortedSet<String> tags;
    private final MetricValueType valueType;
    private final boolean singlePointOfValue;

    private MetricName(String name, SortedSet<String> tags, MetricValueType valueType, boolean singlePointOfValue) {
        this.name = name;
        // Null and empty tag sets compare equal and hash alike, so from("x", null, LONG, false)
        // and from("x", new TreeSet<>(), LONG, false) return the same instance.
        this.tags = tags == null ? Collections.emptySortedSet() : Collections.unmodifiableSortedSet(new TreeSet<>(tags));
        this.valueType = valueType;
        this.singlePointOfValue = singlePointOfValue;
    }

    public static MetricName from(String name, SortedSet<String> tags, MetricValueType valueType, boolean singlePointOfValue) {
        MetricName metricName = new MetricName(name, tags, valueType, singlePointOfValue);
        // putIfAbsent is atomic, so when two threads build an equal name at once both receive
        // whichever was stored first and the other new object is discarded; for example tags {b,
        // a} and {a, b} intern to one name with tags [a, b].
        MetricName existing = NAMES.putIfAbsent(metricName, metricName);
        return existing != null ? existing : metricName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(String name) {
        return new Builder().name(name);
    }

    public String getName() {
        return name;
    }

    public SortedSet<String> getTags() {
        return tags;
    }

    public MetricValueType getValueType() {
        return valueType;
    }

    public boolean isSinglePointOfValue() {
        return singlePointOfValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricName that = (MetricName) o;
        // The value type and the single-point flag are part of identity, so the same name and tags
        // with LONG and with DOUBLE are two separate interned names.
        return singlePointOfValue == that.singlePointOfValue && Objects.equals(name, that.name)
                && Objects.equals(tags, that.tags) && valueType == that.valueType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, tags, valueType, singlePointOfValue);
    }

    @Override
    public String toString() {
        return "MetricName{name='" + name + "', tags=" + tags + ", valueType=" + valueType
                + ", singlePointOfValue=" + singlePointOfValue + '}';
    }

    public static final class Builder {
        private String name;
        private SortedSet<String> tags;
        private MetricValueType type;
        private boolean singlePointOfValue;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder tags(Collection<String> tags) {
            // Copying into a TreeSet sorts and de-duplicates, so ["b", "a", "a"] becomes [a, b];
            // null stays null and the constructor turns it into an empty set.
            this.tags = tags == null ? null : new TreeSet<>(tags);
            return this;
        }

        public Builder type(MetricValueType type) {
            this.type = type;
            return this;
        }

        /**
         * Left unset, the flag is false and the type stays null.
         */
        public Builder singlePointOfValue(boolean singlePointOfValue) {
            this.singlePointOfValue = singlePointOfValue;
            return this;
        }

        public MetricName build() {
            // Going through from means builder-made names are interned like any other.
            return from(name, tags, type, singlePointOfValue);
        }
    }
}
