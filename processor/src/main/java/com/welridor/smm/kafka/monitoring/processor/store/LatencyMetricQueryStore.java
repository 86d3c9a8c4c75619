/*
 * Read-only query contract for per-second latency metrics, returning producer or consumer metrics
 * for a topic partition at a chosen granularity, keyed by epoch second.
 */
package com.welridor.smm.kafka.monitoring.processor.store;

import com.welridor.smm.kafka.monitoring.processor.entities.ConsumerMetric;
import com.welridor.smm.kafka.monitoring.processor.entities.ProducerMetric;

import java.util.Map;

public interface LatencyMetricQueryStore {

    Map<Long, ConsumerMetric> getConsumerMetrics(String topic, int partition, String groupId, int granularity, long startSecond, long endSecond);
    Map<Long, ProducerMetric> getProducerMetrics(String topic, int partition, int granularity, long startSecond, long endSecond);
}
