/*
 * Metrics cache for benchmarks whose contents, wildcard resolution lists and refresh outcomes all
 * come from maps passed to its constructor. A query groups descriptors by the cached time period
 * for each metric name, checks that each group's refresh succeeded, then copies matching data from
 * the host's map into the result, expanding descriptors with % tag values through the wildcard
 * resolution lists. Reads run under a read lock, and descriptors without data are collected and
 * logged once after the lock is released.
 */
package com.welridor.smm.kafka.benchmark;

import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.common.errors.MetricsNotCachedException;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.AbstractMetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricsFetcher;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.TimeSpan.TimePeriod;
import com.welridor.smm.kafka.services.metric.cache.CacheIndex;
import com.welridor.smm.kafka.services.metric.cache.MetricFetchResult;
import com.welridor.smm.kafka.services.metric.cache.MetricsCache;
import com.welridor.smm.kafka.services.metric.cm.CMMetricDescriptorSupplier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class MetricsCacheForBenchMark extends MetricsCache {

  private static final Logger LOG = LoggerFactory.getLogger(MetricsCacheForBenchMark.class);

  private final MetricDescriptorSupplier supplier = new CMMetricDescriptorSupplier("KAFKA");

  private final Map<TimePeriod, Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>>> metricsCache;
  private final Map<TimePeriod, Map<String, Map<MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>>>> wildCardResolutionMap;
  private final Map<TimePeriod, Map<MetricDescriptor, MetricFetchResult>> refreshResults;

  /**
   * Guards reads of the three maps; this class takes only the read lock, so concurrent queries do
   * not block one another.
   */
  private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private final MetricsFetcher fetcher;

  public MetricsCacheForBenchMark(MetricsFetcher fetcher, KafkaMetricsConfig config, BrokerManagementService brokerMgmtService, TopicManagementService topicManagementService,
                          Map<TimePeriod, Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>>> metricsCache,
                          Map<TimePeriod, Map<String, Map<MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>>>> wildCardResolutionMap,
                          Map<TimePeriod, Map<MetricDescriptor, MetricFetchResult>> refreshResults) {
    // The parent gets its own new CacheIndex, separate from any index the caller builds; the
    // lookups in this class use the maps below instead.
    super(fetcher, config, brokerMgmtService, topicManagementService, new CacheIndex(new CMMetricDescriptorSupplier("KAFKA"), config));
    this.fetcher = fetcher;
    this.metricsCache = metricsCache;
    this.wildCardResolutionMap = wildCardResolutionMap;
    this.refreshResults = refreshResults;
  }

  /**
   * Cluster-wide query: a null broker node selects the KAFKA_CLUSTER host entry.
   */
  public <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> getSerializedClusterMetrics(TimeSpan timeSpan, Collection<MetricDescriptor> descriptors) {
    return getMetricsSerialized(null, timeSpan, descriptors);
  }

  private <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> getMetricsSerialized(BrokerNode brokerNode,
                                                                                             TimeSpan timeSpan,
                                                                                             Collection<MetricDescriptor> descriptors) {

    String host = brokerNode != null ? brokerNode.host() : "KAFKA_CLUSTER";
    Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics = new HashMap<>();
    // If the fetcher's controller does not report the time span as cached, nothing is read and an
    // empty map comes back.
    if (fetcher.getMetricTimeSpanController().isTimeStampCached(timeSpan)) {
      Queue<MetricDescriptor> metricDescriptorsNotInCache = new ArrayDeque<>();
      Lock lock = readWriteLock.readLock();
      lock.lock();
      try {
        // Descriptors are bucketed by the cached period that their metric name maps to for this
        // time span, so one query may touch several periods.
        Map<TimePeriod, List<MetricDescriptor>> timePeriodToDescriptors = descriptors.stream().collect(Collectors.groupingBy(x -> fetcher.getMetricTimeSpanController().getCachedTimePeriod(timeSpan, x.metricName())));
        for (Entry<TimePeriod, List<MetricDescriptor>> entry : timePeriodToDescriptors.entrySet()) {
          List<MetricDescriptor> descriptorsForTimePeriod = entry.getValue();
          if (!CollectionUtils.isEmpty(descriptorsForTimePeriod)) {
            TimePeriod cachedPeriod = entry.getKey();
            // A missing or failed refresh throws MetricsNotCachedException before any data for
            // this period is read; the finally block still releases the read lock.
            checkCacheRefresh(descriptorsForTimePeriod, cachedPeriod);
            Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>> hostToMetricResponseMap = metricsCache.get(cachedPeriod);
            // The host map can be null for a period with no content; the callee then records every
            // descriptor as missing.
            fetchMetricsFromCacheSerialized(descriptors, metrics, metricDescriptorsNotInCache, timeSpan.startTimeMs(), cachedPeriod, host, hostToMetricResponseMap);
          }
        }

      } finally {
        lock.unlock();
      }

      // Logged after unlocking so the read lock is not held while logging; the returned map still
      // holds whatever was found.
      if (!metricDescriptorsNotInCache.isEmpty()) {
        LOG.warn("Metrics are not available in cache : {}", metricDescriptorsNotInCache);
      }
    }

    return metrics;
  }

  /**
   * Fills metrics for one period and host: an exact key hit copies that entry, a descriptor with a
   * % tag value is expanded through the resolution list, and anything else, or everything when the
   * period or host has no data, goes to the miss queue.
   */
  private <T> void fetchMetricsFromCacheSerialized(Collection<MetricDescriptor> descriptors,
                                                         Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics,
                                                         Queue<MetricDescriptor> metricDescriptorsNotInCache,
                                                         long fromTimestamp,
                                                         TimePeriod cachedTimePeriod,
                                                         String host,
                                                         Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>> hostToMetricResponseMap) {
    // computeIfAbsent stores an empty map for an unseen period and an empty immutable map for an
    // unseen host in the shared resolution map, so wildcard lookups there find nothing and are
    // reported as misses.
    Map<MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>> metricResolutionMap = wildCardResolutionMap.computeIfAbsent(cachedTimePeriod, x -> new HashMap<>())
        .computeIfAbsent(host, hostName -> Collections.emptyMap());

    if (hostToMetricResponseMap != null) {
      Map<MetricDescriptor, MetricTsToDataSortedMap<?>> responseMap = hostToMetricResponseMap.get(host);
      if (responseMap != null && !responseMap.isEmpty()) {
        for (MetricDescriptor descriptor : descriptors) {
          // An exact match wins even for descriptors containing %, so the wildcard path runs only
          // for keys absent from the host map.
          if (responseMap.containsKey(descriptor)) {
            extractMetricsIntoMap(metrics, fromTimestamp, responseMap, descriptor);
            continue;
          }
          if (descriptor.queryTags().containsValue("%")) {
            List<MetricDescriptor> matchedDescriptors = findAllMatchingDescriptors(metricResolutionMap, descriptor);
            // Each matched concrete descriptor becomes its own result key; the wildcard query
            // itself is not added to the result.
            if (!matchedDescriptors.isEmpty()) {
              for (MetricDescriptor matchedDescriptor : matchedDescriptors) {
                extractMetricsIntoMap(metrics, fromTimestamp, responseMap, matchedDescriptor);
              }
            } else {
              metricDescriptorsNotInCache.add(descriptor);
            }
          } else {
            metricDescriptorsNotInCache.add(descriptor);
          }
        }
      } else {
        metricDescriptorsNotInCache.addAll(descriptors);
      }
    } else {
      metricDescriptorsNotInCache.addAll(descriptors);
    }
  }

  /**
   * Public form of the refresh check that takes the read lock itself; the private variant is
   * called from getMetricsSerialized, which already holds it.
   */
  public void checkCacheRefreshWasSuccessful(Collection<MetricDescriptor> descriptors, TimePeriod timePeriod) {
    Lock lock = readWriteLock.readLock();
    lock.lock();
    try {
      checkCacheRefresh(descriptors, timePeriod);
    } finally {
      lock.unlock();
    }
  }

  /**
   * For each descriptor, sets the tags listed in WILDCARD_TAGS to % on a copy and looks that form
   * up in the period's refresh results; no entry throws, and a failed result is logged and
   * rethrown with its message and cause. The first bad descriptor ends the check.
   */
  private void checkCacheRefresh(Collection<MetricDescriptor> descriptors, TimePeriod timePeriod) {
    for (MetricDescriptor descriptor : descriptors) {
      MetricDescriptor copied = MetricDescriptor.copy(descriptor);
      Map<String, String> queryTags = copied.queryTags();
      for (String tag : AbstractMetricDescriptorSupplier.WILDCARD_TAGS) {
        if (queryTags.containsKey(tag)) {
          queryTags.put(tag, "%");
        }
      }
      Map<MetricDescriptor, MetricFetchResult> descriptorToFetchResult = refreshResults.get(timePeriod);
      MetricFetchResult result = descriptorToFetchResult.get(copied);
      if (result == null) {
        throw new MetricsNotCachedException("Metrics could not be found in the cache for " + descriptor);
      }
      if (!result.isOK()) {
        LOG.error(result.getErrorMessage(), result.getException());
        throw new MetricsNotCachedException(result.getErrorMessage(), result.getException());
      }
    }
  }
  /**
   * Takes the list pre-resolved for the descriptor's resolution key and keeps each cached
   * descriptor whose tags agree with every query tag that is not %. Example: query {topic: %,
   * clientId: 1, partition: %} keeps {partition: 0, topic: test-5, clientId: 1} and drops one with
   * clientId 2; a cached descriptor lacking a queried non-% tag yields null and fails the match.
   */
  @Override
  protected List<MetricDescriptor> findAllMatchingDescriptors(Map<MetricsCache.MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>> metricDescriptorMap, MetricDescriptor descriptor) {
    MetricsCache.MetricDescriptorWildCardResolutionKey key = new MetricsCache.MetricDescriptorWildCardResolutionKey(descriptor);
    List<MetricDescriptor> resolvedMetricDescriptors = metricDescriptorMap.get(key);
    List<MetricDescriptor> matchedDescriptors = new ArrayList<>();
    if (resolvedMetricDescriptors != null && !resolvedMetricDescriptors.isEmpty()) {
      for (MetricDescriptor cachedDescriptor : resolvedMetricDescriptors) {
        boolean isMatch = true;
        for (Map.Entry<String, String> entry : descriptor.queryTags().entrySet()) {
          String searchQueryTagKey = entry.getKey();
          String searchQueryTagValue = entry.getValue();
          String cachedQueryTagValue = cachedDescriptor.queryTags().get(searchQueryTagKey);
          if (!searchQueryTagValue.equals("%") && !searchQueryTagValue.equals(cachedQueryTagValue)) {
            isMatch = false;
          }
          if (!isMatch) {
            break;
          }
        }
        if (isMatch) {
          matchedDescriptors.add(cachedDescriptor);
        }
      }
    } else {
      // No resolved list gives an empty result, which the caller records as a miss.
      LOG.warn("Couldn't resolve metric descriptors for {} ", descriptor);
    }
    return matchedDescriptors;
  }

  /**
   * A single cached point at or after fromTimestamp is reused as is through an unchecked cast;
   * otherwise a new map is built from tailMap(fromTimestamp). An empty series skips firstEntry
   * because the size test fails first. With the benchmark data, the one point at timestamp 0 is
   * reused only when fromTimestamp is 0 or less.
   */
  private <T> void extractMetricsIntoMap(Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics, long fromTimestamp, Map<MetricDescriptor, MetricTsToDataSortedMap<?>> responseMap, MetricDescriptor descriptor) {
    MetricTsToDataSortedMap<?> extractedMetrics = responseMap.get(descriptor);
    if (extractedMetrics.size() == 1 && extractedMetrics.firstEntry().getKey() >= fromTimestamp) {
      metrics.put(descriptor, (MetricTsToDataSortedMap<T>) extractedMetrics);
    } else {
      metrics.put(descriptor, new MetricTsToDataSortedMap(extractedMetrics.tailMap(fromTimestamp)));
    }
  }
}
