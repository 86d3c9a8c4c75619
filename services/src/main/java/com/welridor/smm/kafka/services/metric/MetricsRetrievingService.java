/*
 * Returns metric series keyed by descriptor for the cluster, one broker or one broker's host; all
 * three entry points go through getMetrics with a lambda that calls the matching fetcher method.
 * When the fetcher's time span controller reports the span as not cached, every descriptor is
 * fetched and converted directly. Otherwise cluster descriptors that the supplier marks as indexed
 * and queried only by key are read from the CacheIndex one at a time, and all the rest are passed
 * to the MetricsCache in a single call.
 */
package com.welridor.smm.kafka.services.metric;

import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.cache.CacheIndex;
import com.welridor.smm.kafka.services.metric.cache.MetricsCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Serves metrics: spans of a time period from the cache (the indexed sums of topics and producers from the
 * {@link CacheIndex}), other spans straight from the fetcher.
 */
public class MetricsRetrievingService {

    private final MetricsFetcher fetcher;
    private final MetricsCache metricsCache;
    private final CacheIndex cacheIndex;

    public MetricsRetrievingService(MetricsFetcher fetcher, MetricsCache metricsCache, CacheIndex cacheIndex) {
        this.fetcher = fetcher;
        this.metricsCache = metricsCache;
        this.cacheIndex = cacheIndex;
    }

    public <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> getClusterMetrics(TimeSpan timeSpan,
                                                                                  Collection<MetricDescriptor> descriptors) {
        return getMetrics(null, timeSpan, descriptors, ds -> fetcher.getClusterMetrics(timeSpan, ds));
    }

    public <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> getBrokerMetrics(BrokerNode brokerNode, TimeSpan timeSpan,
                                                                                 Collection<MetricDescriptor> descriptors) {
        return getMetrics(brokerNode, timeSpan, descriptors, ds -> fetcher.getBrokerMetrics(brokerNode, timeSpan, ds));
    }

    public <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> getHostMetrics(BrokerNode brokerNode, TimeSpan timeSpan,
                                                                               Collection<MetricDescriptor> descriptors) {
        return getMetrics(brokerNode, timeSpan, descriptors, ds -> fetcher.getHostMetrics(brokerNode, timeSpan, ds));
    }

    @SuppressWarnings("unchecked")
    private <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> getMetrics(
            BrokerNode brokerNode,
            TimeSpan timeSpan,
            Collection<MetricDescriptor> descriptors,
            Function<Collection<MetricDescriptor>, Map<MetricDescriptor, Map<Long, Double>>> fetch) {
        // No descriptors means neither the controller nor the fetcher is consulted.
        if (descriptors.isEmpty()) {
            return Collections.emptyMap();
        }
        MetricTimeSpanController controller = fetcher.getMetricTimeSpanController();
        if (!controller.isTimeStampCached(timeSpan)) {
            Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics = new HashMap<>();
            // The cast is unchecked: T has to match each descriptor's value type, so reading a
            // LONG descriptor's values as Double fails only when the values are used.
            MetricUtils.transform(fetch.apply(descriptors)).forEach((d, values) -> metrics.put(d, (MetricTsToDataSortedMap<T>) values));
            return metrics;
        }
        MetricDescriptorSupplier supplier = fetcher.getMetricDescriptorSupplier();
        Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics = new HashMap<>();
        List<MetricDescriptor> fromCache = new ArrayList<>();
        for (MetricDescriptor descriptor : descriptors) {
            // A non-null broker node sends every descriptor to the cache, so the index is only
            // used for cluster requests.
            if (brokerNode != null || !supplier.isDescriptorIndexed(descriptor) || !supplier.isQueriedOnlyByIndexKey(descriptor)) {
                fromCache.add(descriptor);
                continue;
            }
            TimeSpan.TimePeriod period = controller.getCachedTimePeriod(timeSpan, descriptor.metricName());
            metricsCache.checkCacheRefreshWasSuccessful(Collections.singleton(descriptor), period);
            // A tag value of "%" selects every key through getWildCardMetrics; any other value is
            // looked up as a single key, and both lookups start at the span's start time.
            String key = descriptor.queryTags().get(supplier.getIndexKeyTag(descriptor).get());
            Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> found = "%".equals(key)
                    ? cacheIndex.getWildCardMetrics(period, Collections.singleton(descriptor), timeSpan.startTimeMs())
                    : cacheIndex.getMetricsByKey(period, Collections.singletonMap(descriptor, key), timeSpan.startTimeMs());
            // The outer map is keyed by the requested descriptor; only the inner maps are merged,
            // so the result is keyed by their descriptors.
            found.values().forEach(metrics::putAll);
        }
        // All non-index descriptors go to the cache in one call, made even when the list is empty,
        // and its entries replace index entries with equal keys.
        metrics.putAll(metricsCache.getMetrics(brokerNode, timeSpan, fromCache));
        return metrics;
    }
}
