package com.welridor.smm.kafka.services.metric;

import java.util.Map;
import java.util.TreeMap;

/**
 * The values of one metric series by timestamp (epoch millis), in ascending order.
 */
public class MetricTsToDataSortedMap<T> extends TreeMap<Long, T> {

    public MetricTsToDataSortedMap() {
    }

    public MetricTsToDataSortedMap(Map<Long, ? extends T> values) {
        super(values);
    }

    /**
     * The given fetched values converted to the given type.
     */
    @SuppressWarnings("unchecked")
    public MetricTsToDataSortedMap(MetricValueType type, Map<Long, Double> values) {
        // The cast is unchecked. T must match what type.convert returns, or the mismatch surfaces
        // only where values are read.
        values.forEach((timestamp, value) -> put(timestamp, (T) type.convert(value)));
    }
}
