package com.welridor.smm.kafka.services.metric.cm;

import com.welridor.smm.kafka.services.metric.AggregateFunction;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;

import java.util.Map;

/**
 * Aggregates the series CM returns for one metric descriptor (one series per matched entity) into one series.
 */
final class CMAggregatorUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CMAggregatorUtils() {}

    /**
     * Merges the series already collected for the descriptor into the current one, as its aggregate function says;
     * the caller then puts the current series for the descriptor.
     */
    static void maybeAggregate(Map<Long, Double> metrics,
                               Map<MetricDescriptor, Map<Long, Double>> targetResult,
                               MetricDescriptor metricDescriptor,
                               Map<MetricDescriptor, Integer> averageCountMap) {
        AggregateFunction aggregateFunction = metricDescriptor.aggrFunction();
        Map<Long, Double> existing = targetResult.get(metricDescriptor);
        // There is nothing to merge when the descriptor has no aggregate function or this is its
        // first series. An AVG descriptor restarts its count at 1 here, because the caller is
        // about to put this series.
        if (aggregateFunction == null || existing == null) {
            if (aggregateFunction == AggregateFunction.AVG) {
                averageCountMap.put(metricDescriptor, 1);
            }
            return;
        }
        switch (aggregateFunction) {
            case SUM:
                sumHandler(metrics, existing);
                break;
            case AVG:
                sumHandler(metrics, existing);
                // The count starts at 1 for the first series, so after three series it is 3 and
                // avgPostHandler divides by 3.
                averageCountMap.merge(metricDescriptor, 1, Integer::sum);
                break;
            // MIN and MAX fold the collected series into the current one. A timestamp found only
            // in the collected series is copied over unchanged.
            case MIN:
                existing.forEach((timestamp, value) -> metrics.merge(timestamp, value, Math::min));
                break;
            case MAX:
                existing.forEach((timestamp, value) -> metrics.merge(timestamp, value, Math::max));
                break;
            default:
        }
    }

    /**
     * Divides the summed series of the AVG descriptors by the number of series summed.
     */
    static void avgPostHandler(Map<MetricDescriptor, Map<Long, Double>> targetResult,
                               Map<MetricDescriptor, Integer> averageCountMap) {
        averageCountMap.forEach((descriptor, count) -> {
            Map<Long, Double> metrics = targetResult.get(descriptor);
            // A count of 1 is a single series, which needs no division. Example: 4.0 and 6.0 at
            // one timestamp sum to 10.0 with count 2, giving 5.0; every timestamp is divided by
            // the same count.
            if (metrics != null && count > 1) {
                metrics.replaceAll((timestamp, value) -> value / count);
            }
        });
    }

    /**
     * Adds the collected values into the current series per timestamp. A timestamp missing from
     * the current series takes the collected value.
     */
    static void sumHandler(Map<Long, Double> metrics, Map<Long, Double> existing) {
        existing.forEach((timestamp, value) -> metrics.merge(timestamp, value, Double::sum));
    }
}
