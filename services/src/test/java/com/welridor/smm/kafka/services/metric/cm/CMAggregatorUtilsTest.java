/*
 * Checks the aggregation helpers of CMAggregatorUtils against a known series. Each aggregate test
 * feeds the values 0 to 4, all at timestamp 1, for three descriptors that differ only in their id
 * tag. Before each new map is stored, maybeAggregate is called with it, so the call sees the
 * previous result. After that, avgPostHandler runs with the counts gathered along the way. The
 * expected values follow from that series: sum 10, average 10 / 5 = 2, minimum 0 and maximum 4.
 * sumHandlerTest checks the merge of two timestamp maps directly.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.welridor.smm.kafka.services.metric.AggregateFunction;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A collection of test cases for {@link CMAggregatorUtils}
 */
public class CMAggregatorUtilsTest {

    private static final int NUMBER_OF_ENTRIES_TO_AGGREGATE = 5;
    private static final Double SUM_OF_0_TO_4 = 10d;
    private static final Double AVG_OF_0_TO_4 = 2d;
    /**
     * The metric name declares "id" as its only tag, which execute sets on each descriptor copy.
     */
    public static final MetricName METRIC_NAME = MetricName.newBuilder().tags(Collections.unmodifiableSortedSet(new TreeSet<>(Collections.singletonList("id")))).build();

    @Test
    public void sumAggregatorTest() {
        MetricDescriptor metricDescriptor = MetricDescriptor.newBuilder()
                .withQueryTags(new HashMap<>())
                .withAggregationFunction(AggregateFunction.SUM)
                .build(METRIC_NAME);
        Map<MetricDescriptor, Map<Long, Double>> targetResult = execute(metricDescriptor);
        targetResult.forEach((key, metricValues) -> {
            Double value = metricValues.values().iterator().next();
            assertEquals(SUM_OF_0_TO_4, value);
        });
    }

    @Test
    public void avgAggregatorTest() {
        MetricDescriptor metricDescriptor = MetricDescriptor.newBuilder()
                .withQueryTags(new HashMap<>())
                .withAggregationFunction(AggregateFunction.AVG)
                .build(METRIC_NAME);
        Map<MetricDescriptor, Map<Long, Double>> targetResult = execute(metricDescriptor);
        targetResult.forEach((key, metricValues) -> {
            Double value = metricValues.values().iterator().next();
            assertEquals(AVG_OF_0_TO_4, value);
        });
    }

    @Test
    public void minAggregatorTest() {
        MetricDescriptor metricDescriptor = MetricDescriptor.newBuilder()
                .withQueryTags(new HashMap<>())
                .withAggregationFunction(AggregateFunction.MIN)
                .build(METRIC_NAME);
        Map<MetricDescriptor, Map<Long, Double>> targetResult = execute(metricDescriptor);
        targetResult.forEach((key, metricValues) -> {
            Double value = metricValues.values().iterator().next();
            assertEquals(Double.valueOf(0d), value);
        });
    }

    @Test
    public void maxAggregatorTest() {
        MetricDescriptor metricDescriptor = MetricDescriptor.newBuilder()
                .withQueryTags(new HashMap<>())
                .withAggregationFunction(AggregateFunction.MAX)
                .build(METRIC_NAME);
        Map<MetricDescriptor, Map<Long, Double>> targetResult = execute(metricDescriptor);
        targetResult.forEach((key, metricValues) -> {
            Double value = metricValues.values().iterator().next();
            assertEquals(Double.valueOf(4d), value);
        });
    }

    @Test
    public void sumHandlerTest() {
        Map<Long, Double> current = new HashMap<>();
        current.put(1L, 1d);
        Map<Long, Double> existing = new HashMap<>();
        existing.put(0L, 1d);
        existing.put(1L, 1d);

        // Existing values are added into current: timestamp 1 becomes 1 + 1 = 2, and timestamp 0,
        // absent from current, is copied over as 1.
        CMAggregatorUtils.sumHandler(current, existing);

        assertEquals(2, current.size());
        assertEquals(Double.valueOf(1d), current.get(0L));
        assertEquals(Double.valueOf(2d), current.get(1L));
    }

    private Map<MetricDescriptor, Map<Long, Double>> execute(MetricDescriptor metricDescriptor) {
        Map<MetricDescriptor, Map<Long, Double>> targetResult = new HashMap<>();
        Map<MetricDescriptor, Integer> counterMap = new HashMap<>();
        // Three ids give three separate result keys, which the size assertion below relies on.
        for (int id = 0; id < 3; id++) {
            MetricDescriptor metadata = MetricDescriptor.copy(metricDescriptor);
            metadata.queryTags().put("id", String.valueOf(id));

            for (int i = 0; i < NUMBER_OF_ENTRIES_TO_AGGREGATE; i++) {
                Map<Long, Double> metrics = getMetrics(i);
                // Called before the put so that maybeAggregate can combine the new map with the
                // one already stored for this descriptor and record counts in counterMap.
                CMAggregatorUtils.maybeAggregate(metrics, targetResult, metadata, counterMap);
                targetResult.put(metadata, metrics);
            }
        }

        // Runs once after all values are in, using counterMap; for AVG the test then expects 10 /
        // 5 = 2.
        CMAggregatorUtils.avgPostHandler(targetResult, counterMap);
        assertFalse(targetResult.isEmpty());
        assertEquals(3, targetResult.size());
        return targetResult;
    }

    /**
     * Each map holds a single point at timestamp 1, so every aggregate folds the five values at
     * that same timestamp.
     */
    private Map<Long, Double> getMetrics(double value) {
        Map<Long, Double> metrics = new HashMap<>();
        metrics.put(1L, value);
        return metrics;
    }
}
