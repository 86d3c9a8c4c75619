/*
 * Merges a freshly fetched timestamp-to-value series into the series already held for the same
 * metric descriptor, summing values that share a timestamp. Only the QUERY_RANGE aggregate
 * function triggers the merge, and the sums are written into the incoming metrics map, not the
 * stored one.
 */
package com.welridor.smm.kafka.services.metric.prometheus;

import com.google.common.annotations.VisibleForTesting;
import com.welridor.smm.kafka.services.metric.AggregateFunction;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;

import java.util.Map;

final class PrometheusAggregatorUtils {

    private PrometheusAggregatorUtils() {}

    static void maybeAggregate(Map<Long, Double> metrics,
                               Map<MetricDescriptor, Map<Long, Double>> targetResult,
                               MetricDescriptor metricDescriptor) {
        AggregateFunction aggregateFunction = metricDescriptor.aggrFunction();
        if (aggregateFunction != null) {
            switch (aggregateFunction) {
                case QUERY_RANGE:
                    Map<Long, Double> existing = targetResult.get(metricDescriptor);
                    // When nothing is stored yet for this descriptor, existing is null and
                    // sumHandler leaves metrics unchanged.
                    sumHandler(metrics, existing);
                    break;
            }
        }
    }

    @VisibleForTesting
    static void sumHandler(Map<Long, Double> metrics, Map<Long, Double> existing) {
        if (existing != null) {
            existing.forEach((timestamp, existingValue) -> {
                // Example: metrics {10:1.0} and existing {10:2.0, 20:3.0} give metrics {10:3.0,
                // 20:3.0}; timestamps found only in metrics keep their value.
                metrics.compute(timestamp, (k, currentValue) -> currentValue != null ? currentValue + existingValue : existingValue);
            });
        }
    }
}
