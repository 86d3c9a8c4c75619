/*
 * Stores one metric time series compactly as a start timestamp, an array of deltas between
 * consecutive timestamps, and a parallel array of values. Equal delta Long objects are shared
 * across all instances through a static concurrent pool, and refreshPool prunes that pool. The
 * constructor converts each Double with the MetricValueType the subclass passes in. values()
 * rebuilds absolute timestamps by summing the deltas. The from factory picks the subclass for a
 * value type.
 */
package com.welridor.smm.kafka.services.metric.cache;

import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricValueType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MetricValue<T> {

    private static final Logger LOG = LoggerFactory.getLogger(MetricValue.class);

    // shared pool of delta instances, pruned by refreshPool
    private static final Map<Long, Long> deltaTimestampPool = new ConcurrentHashMap<>();

    // used as base timestamp to get all real timestamps
    // we don't need already calculated timestamps, for calculating next one smaller delta is enough
    private Long startTimeMs;


    // delta between consecutive timestamps
    private Long[] deltaTimestamps;


    // only values of MetricValue
    private T[] metrics;

    /**
     * Entries are dropped only from the pool; instances that already hold a removed Long keep it,
     * and later constructions add the delta back.
     */
    static void refreshPool(Set<Long> allowedDeltaTimestamps) {
        int beforeSize = deltaTimestampPool.size();
        deltaTimestampPool.entrySet().removeIf(x -> !allowedDeltaTimestamps.contains(x.getKey()));

        LOG.info("Refreshed DeltaTimestampPool beforeSize : {}, afterSize : {}.", beforeSize, deltaTimestampPool
                .size());
    }

    static int poolSize() {
        return deltaTimestampPool.size();
    }


    /**
     * Returns null for any type without a case here.
     */
    static MetricValue from(MetricValueType valueType, Map<Long, Double> values) {
        switch (valueType) {
            case SHORT:
                return new ShortMetricValue(values);
            case INT:
                return new IntMetricValue(values);
            case FLOAT:
                return new FloatMetricValue(values);
            case LONG:
                return new LongMetricValue(values);
            case DOUBLE:
                return new DoubleMetricValue(values);
            default:
                return null;
        }
    }

    /**
     * A null or empty map leaves every field null, so size() is 0 and values() returns an empty
     * map.
     */
    MetricValue(Map<Long, Double> map, MetricValueType type) {
        if (map != null && !map.isEmpty()) {

            MetricTsToDataSortedMap<Double> treeMap = new MetricTsToDataSortedMap<>(map);

            // The first delta is therefore always 0. For entries iterating as 1000, 1060, 1120,
            // startTimeMs is 1000 and the deltas are [0, 60, 60].
            startTimeMs = treeMap.entrySet().iterator().next().getKey();
            deltaTimestamps = new Long[treeMap.size()];
            metrics = (T[]) new Object[treeMap.size()];

            int i = 0;

            Long previousTimestamp = startTimeMs;
            for (Map.Entry<Long, Double> e : treeMap.entrySet()) {
                Long delta = e.getKey() - previousTimestamp;
                // computeIfAbsent returns the pooled Long, so identical deltas in different series
                // share one object.
                deltaTimestamps[i] = deltaTimestampPool.computeIfAbsent(delta, x -> x);

                previousTimestamp = e.getKey();

                metrics[i++] = (T) type.convert(e.getValue());
            }
        }
    }

    /**
     * Rebuilds each timestamp as a running sum from startTimeMs. With start 1000 and deltas [0,
     * 60, 60], values(1060) keeps 1060 and 1120 and drops 1000.
     */
    public MetricTsToDataSortedMap<T> values(long fromTimestamp) {
        MetricTsToDataSortedMap<T> map = new MetricTsToDataSortedMap<>();
        if (startTimeMs != null) {
            int length = deltaTimestamps.length;
            Long previousTimestamp = startTimeMs;
            for (int i = 0; i < length; ++i) {
                long timestamp = previousTimestamp + deltaTimestamps[i];
                previousTimestamp = timestamp;
                if (timestamp >= fromTimestamp) {
                    map.put(timestamp, metrics[i]);
                }
            }
        }
        return map;
    }

    public MetricTsToDataSortedMap<T> values() {
        return values(Long.MIN_VALUE);
    }


    /**
     * Returns the internal array itself, not a copy.
     */
    Long[] getDeltaTimestamps() {
        return deltaTimestamps;
    }

    int size() {
        return deltaTimestamps == null ? 0 : deltaTimestamps.length;
    }

    static class ShortMetricValue extends MetricValue<Short> {

        ShortMetricValue(Map<Long, Double> map) {
            super(map, MetricValueType.SHORT);
        }
    }

    static class IntMetricValue extends MetricValue<Integer> {

        IntMetricValue(Map<Long, Double> map) {
            super(map, MetricValueType.INT);
        }
    }

    static class FloatMetricValue extends MetricValue<Float> {

        FloatMetricValue(Map<Long, Double> map) {
            super(map, MetricValueType.FLOAT);
        }
    }

    static class LongMetricValue extends MetricValue<Long> {

        LongMetricValue(Map<Long, Double> map) {
            super(map, MetricValueType.LONG);
        }
    }

    static class DoubleMetricValue extends MetricValue<Double> {

        DoubleMetricValue(Map<Long, Double> map) {
            super(map, MetricValueType.DOUBLE);
        }
    }
}
