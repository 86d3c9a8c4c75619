package com.welridor.smm.kafka.services.metric;

import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.dtos.AggrTopicMetrics;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.common.Configurable;

/**
 * Fetches metrics from one metrics store (the class is chosen by name in the metrics settings and configured with
 * their properties).
 */
public interface MetricsFetcher extends Configurable, AutoCloseable {

    /**
     * Results are keyed by the requested descriptor; MetricsRetrievingService converts the inner
     * maps with MetricUtils.transform.
     */
    Map<MetricDescriptor, Map<Long, Double>> getBrokerMetrics(BrokerNode brokerNode, TimeSpan timeSpan,
                                                              Collection<MetricDescriptor> metricDescriptors);

    Map<MetricDescriptor, Map<Long, Double>> getHostMetrics(BrokerNode brokerNode, TimeSpan timeSpan,
                                                            Collection<MetricDescriptor> metricDescriptors);

    Map<MetricDescriptor, Map<Long, Double>> getClusterMetrics(TimeSpan timeSpan, Collection<MetricDescriptor> metricDescriptors);

    /**
     * Builds the descriptors MetricsService asks for, and tells MetricsRetrievingService which of
     * them are indexed and by which tag.
     */
    MetricDescriptorSupplier getMetricDescriptorSupplier();

    /**
     * MetricsService forwards its emissions here, so a fetcher also writes to the metrics store.
     */
    boolean emitMetrics(Map<MetricDescriptor, Long> metrics) throws Exception;

    /**
     * Whether one request with {@code "%"} as topic fetches the metrics of all topics (else the topics are asked in batches).
     */
    boolean supportsBatchMetricsRequest();

    void adjustTopicOverviewMetrics(MetricsService metricsService, AggrTopicMetrics aggrTopicMetrics, TimeSpan timeSpan,
                                    String topic);

    /**
     * Decides which time spans are served from the cache, and which cached period a metric's span
     * falls in.
     */
    MetricTimeSpanController getMetricTimeSpanController();

    /**
     * MetricsService closes the fetcher last, after the cache and the index that use it.
     */
    @Override
    void close() throws Exception;
}
