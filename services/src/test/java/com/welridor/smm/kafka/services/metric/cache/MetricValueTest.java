/*
 * Exercises MetricValue, which takes a timestamp-to-value map and exposes the points as a
 * timestamp-sorted map, optionally trimmed to a start time, along with the gaps between
 * consecutive timestamps. The generateValues helper builds evenly spaced inputs that the tests
 * feed to the Double and Long variants. The disabled test checks a static pool of delta-timestamp
 * data shared across MetricValue instances, which the test expects refreshPool to cut down to the
 * one interval it is given.
 */
package com.welridor.smm.kafka.services.metric.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricValueTest {

    @Test
    void testMetricValueStore() {
        int entries = 1000;
        int delta = 60000;
        Map<Long, Double> input = generateValues(entries, delta);
        MetricValue.DoubleMetricValue metricValue = new MetricValue.DoubleMetricValue(input);
        // The test expects one delta per entry: the first is 0, and each later one is the 60000 ms
        // gap from its predecessor.
        Long[] deltaTimestamps = metricValue.getDeltaTimestamps();
        assertEquals(entries, deltaTimestamps.length);
        assertEquals(0L, deltaTimestamps[0]);
        for (int i = 1; i<deltaTimestamps.length; i++) {
            assertEquals(60000L, deltaTimestamps[i]);
        }
        //works as long as there are no duplicates, ordering by timestamp
        assertEquals(new TreeMap<Long, Double>(input), metricValue.values());
    }

    @Test
    void testGetMetricsFromTimestamp() {
        long from = 100;
        long to = 1000;
        long delta = 2;
        long fromTs = 401;
        Map<Long, Double> generated = new HashMap<>();
        // The even timestamps 100, 102, ..., 998 give (1000 - 100) / 2 = 450 points.
        for (long i = from; i<to; i=i+delta) {
            generated.put(i, 1.);
        }
        MetricValue.LongMetricValue metricValue = new MetricValue.LongMetricValue(generated);
        Map<Long, Long> metrics = metricValue.values();
        Map<Long, Long> trimmedMetrics = metricValue.values(fromTs);
        assertNotEquals(metrics, trimmedMetrics);
        assertTrue(trimmedMetrics.entrySet().iterator().next().getKey() >= fromTs);
        assertEquals((to-from)/delta, metrics.size());
        // The trimmed map should start at the first key not below 401, which is 402. That leaves
        // 402..998, or 299 points, matching (1000 - 401) / 2 under integer division.
        assertEquals((to-fromTs)/delta, trimmedMetrics.size());

    }

    @Disabled
    @Test
    void testRefreshDeltaTimestampPoolTask() {
        int existingPoolSize = MetricValue.poolSize();
        MetricValue.DoubleMetricValue m_300 = new MetricValue.DoubleMetricValue(generateValues(100, 300000));
        MetricValue.DoubleMetricValue m_400 = new MetricValue.DoubleMetricValue(generateValues(100, 400000));
        MetricValue.DoubleMetricValue m_500 = new MetricValue.DoubleMetricValue(generateValues(100, 500000));
        MetricValue.DoubleMetricValue m_600 = new MetricValue.DoubleMetricValue(generateValues(100, 600000));
        MetricValue.DoubleMetricValue m_700 = new MetricValue.DoubleMetricValue(generateValues(100, 700000));
        // Five distinct intervals add five pool entries, and when the pool starts empty the test
        // expects one more.
        int expectedPoolSize = (existingPoolSize == 0) ? 5+1 : 5;
        assertEquals(expectedPoolSize, MetricValue.poolSize()-existingPoolSize);
        MetricValue.refreshPool(new HashSet<>(Collections.singletonList(500000L)));
        // After only the 500000 ms interval is kept, the pool is expected to hold a single entry.
        assertEquals(1, MetricValue.poolSize());
    }

    /**
     * Timestamps start at the current time and step by the interval, and values are random. The
     * HashMap keeps no order, so any ordering the tests check comes from MetricValue.
     */
    private Map<Long,Double> generateValues(int entries, int interval) {
        Random random = new Random();
        Map<Long, Double> result = new HashMap<>();
        long timestamp = System.currentTimeMillis();
        while (entries > 0) {
            result.put(timestamp, random.nextDouble());
            timestamp += interval;
            entries--;
        }
        return result;
    }
}
