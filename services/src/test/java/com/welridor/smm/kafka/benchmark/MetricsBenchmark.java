/*
 * JMH benchmark that times two ways of answering the same wildcard cluster-metrics query against
 * one million cached producer-message descriptors: a cache subclass that filters a pre-resolved
 * wildcard list, and MetricsRetrievingService built with a CacheIndex. setup builds the cache
 * content first, derives the wildcard map and refresh results from it, and refreshes the index
 * with the KAFKA_CLUSTER host map before any measurement. Both benchmark methods share the same
 * query descriptors and time period and pass their results to a Blackhole.
 */
package com.welridor.smm.kafka.benchmark;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricValueType;
import com.welridor.smm.kafka.services.metric.MetricsFetcher;
import com.welridor.smm.kafka.services.metric.MetricsRetrievingService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.TimeSpan.TimePeriod;
import com.welridor.smm.kafka.services.metric.cache.CacheIndex;
import com.welridor.smm.kafka.services.metric.cache.MetricFetchResult;
import com.welridor.smm.kafka.services.metric.cache.MetricsCache;
import com.welridor.smm.kafka.services.metric.cm.CMMetricDescriptorSupplier;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.BenchmarkMode;
import org.openjdk.jmh.annotations.Fork;
import org.openjdk.jmh.annotations.Mode;
import org.openjdk.jmh.annotations.OutputTimeUnit;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;
import org.openjdk.jmh.infra.Blackhole;

import static com.welridor.smm.kafka.services.metric.TimeSpan.TimePeriod.LAST_SIX_HOURS;

/**
 * Thread scope gives each benchmark thread its own instance of this state, so the million-entry
 * maps are built per thread rather than shared.
 */
@State(Scope.Thread)
public class MetricsBenchmark {

  private MetricsCacheForBenchMark metricsCacheForBenchMark;
  private MetricsRetrievingService metricsRetrievingService;
  private CacheIndex cacheIndex;
  private MetricDescriptorSupplier supplier;
  private MetricsFetcher fetcher;
  private TimePeriod timePeriod = LAST_SIX_HOURS;
  /**
   * Nested as time period, then host name, then descriptor to its time-ordered data points; only
   * LAST_SIX_HOURS and KAFKA_CLUSTER are filled.
   */
  private Map<TimePeriod, Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>>> metricsCacheContent;
  /**
   * Maps each wildcard resolution key to the concrete descriptors it may expand to, indexed by
   * time period and host like the cache content.
   */
  private Map<TimePeriod, Map<String, Map<MetricsCache.MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>>>> wildCardResolutionMap;
  private Map<TimePeriod, Map<MetricDescriptor, MetricFetchResult>> refreshResults;
  private Collection<MetricDescriptor> metricDescriptorsToQuery;

  /**
   * JMH calls this once per trial before measurement, so building the million descriptors stays
   * out of the timed results.
   */
  @Setup
  public void setup() {
    supplier = new CMMetricDescriptorSupplier("KAFKA");
    fetcher = new CMMetricsFetcherForBenchmark(null, null, supplier);
    metricsCacheContent = getDummyMetricsCache();
    metricDescriptorsToQuery = getDummyMetricDescriptorsToQuery();
    wildCardResolutionMap = getWildcardMap(metricsCacheContent);
    // Marks the bare producer-messages descriptor as successfully refreshed for the period; the
    // cache's refresh check looks results up here before reading data.
    refreshResults = ImmutableMap.of(timePeriod, ImmutableMap.of(supplier.producerMessagesInSum(), MetricFetchResult.ok()));
    metricsCacheForBenchMark = new MetricsCacheForBenchMark(fetcher, null, null, null, metricsCacheContent, wildCardResolutionMap, refreshResults);
    cacheIndex = new CacheIndex(supplier, null);
    metricsRetrievingService = new MetricsRetrievingService(fetcher, metricsCacheForBenchMark, cacheIndex);
    // The index must be filled before measurement; it receives only the KAFKA_CLUSTER host map for
    // the benchmark's period.
    cacheIndex.refreshIndices(timePeriod, metricsCacheContent.get(timePeriod).get("KAFKA_CLUSTER"));
  }

  @Benchmark
  @BenchmarkMode(Mode.AverageTime)
  @OutputTimeUnit(TimeUnit.MILLISECONDS)
  @Fork(value = 1, warmups = 1)
  public void testMetricsCache(Blackhole blackhole) {
    // Times the lookup in MetricsCacheForBenchMark, which expands each wildcard query by filtering
    // the pre-resolved wildcard list.
    blackhole.consume(metricsCacheForBenchMark.getSerializedClusterMetrics(new TimeSpan(timePeriod), metricDescriptorsToQuery));
  }

  @Benchmark
  @BenchmarkMode(Mode.AverageTime)
  @OutputTimeUnit(TimeUnit.MILLISECONDS)
  @Fork(value = 1, warmups = 1)
  public void testCacheIndex(Blackhole blackhole) {
    // Times the same query through MetricsRetrievingService, which was constructed with the
    // CacheIndex refreshed in setup.
    blackhole.consume(metricsRetrievingService.getClusterMetrics(new TimeSpan(timePeriod), metricDescriptorsToQuery));
  }

  /**
   * Four queries, clientId 1 to 4 with topic and partition wildcarded; by tag values alone, each
   * fits the 10,000 cached descriptors that carry its clientId.
   */
  private Collection<MetricDescriptor> getDummyMetricDescriptorsToQuery() {
    Collection<MetricDescriptor> metricDescriptors = new HashSet<>();
    for (int i = 1; i < 5; i++) {
      metricDescriptors.add(supplier.producerMessagesInSum(ImmutableMap.of("topic", "%", "clientId", String.valueOf(i), "partition", "%")));
    }
    return metricDescriptors;
  }

  /**
   * Builds one million descriptors that all share one data-point map (timestamp 0, value 12.0),
   * each with partition 0, its own topic test-i and a clientId taken in turn from 0 to 99.
   */
  private Map<TimePeriod, Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>>> getDummyMetricsCache() {
    Map<Long, Double> metrics = new HashMap<>();
    // Store only 1 data point for each metric :) (which means, each
    // partition is emitting only one data point for each metric)
    for (int i = 0; i < 1; i++) {
      metrics.put(0L, 12.0);
    }

    MetricTsToDataSortedMap<?> value = new MetricTsToDataSortedMap(MetricValueType.LONG, metrics);
    Map<MetricDescriptor, MetricTsToDataSortedMap<?>> descriptorsToValues = new HashMap<>();

    Set<Integer> integerSet = new HashSet<>();
    for (int i = 0; i < 100; i++) {
      integerSet.add(i);
    }
    Iterator<Integer> metricValueIterator = integerSet.iterator();

    // 1M descriptors (one topic each), with clientIds cycling through 100 values
    for (int i = 0; i < 1_000_000; i++) {
      // Restarting the iterator once it is exhausted cycles the clientIds: 1,000,000 descriptors
      // over 100 values gives each clientId exactly 10,000 descriptors.
      if (!metricValueIterator.hasNext()) {
        metricValueIterator = integerSet.iterator();
      }
      descriptorsToValues.put(
              supplier.producerMessagesInSum(ImmutableMap.of("partition", String.valueOf(0), "topic", "test-" + i, "clientId", String.valueOf(metricValueIterator.next()))),
              value);
    }

    Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>> hostMap = new HashMap<>();
    hostMap.put("KAFKA_CLUSTER", descriptorsToValues);

    Map<TimePeriod, Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>>> cache = new HashMap<>();
    cache.put(LAST_SIX_HOURS, hostMap);
    return cache;
  }

  /**
   * Resolves a single all-wildcard key to every descriptor in the cache content, flattened across
   * periods and hosts, then nests it under the benchmark period and KAFKA_CLUSTER.
   */
  private Map<TimePeriod, Map<String, Map<MetricsCache.MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>>>> getWildcardMap(
          Map<TimePeriod, Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>>> metricsCache) {
    Map<TimePeriod, Map<String, Map<MetricsCache.MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>>>> wildCardMap = new HashMap<>();
    MetricDescriptor wildCard = supplier.producerMessagesInSum(Maps.newHashMap(ImmutableMap.of("topic", "%", "clientId", "%", "partition", "%")));
    MetricsCache.MetricDescriptorWildCardResolutionKey metricDescriptorWildCardResolutionKey = new MetricsCache.MetricDescriptorWildCardResolutionKey(wildCard);
    List<MetricDescriptor> metricDescriptors = metricsCache.entrySet()
            .stream()
            .flatMap(timePeriodMapEntry -> timePeriodMapEntry.getValue().entrySet().stream())
            .flatMap(o -> o.getValue().entrySet().stream())
            .map(entry -> entry.getKey())
            .collect(Collectors.toList());
    // Mutable HashMap copies are needed because the cache calls computeIfAbsent on the period and
    // host levels, which Guava's ImmutableMap rejects with UnsupportedOperationException.
    Map<MetricsCache.MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>> wildCardMap1 = Maps.newHashMap(ImmutableMap.of(metricDescriptorWildCardResolutionKey, metricDescriptors));
    Map<String, Map<MetricsCache.MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>>> hostMap = Maps.newHashMap(ImmutableMap.of("KAFKA_CLUSTER", wildCardMap1));
    Map<TimePeriod, Map<String, Map<MetricsCache.MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>>>> timePeriodMap = Maps.newHashMap(ImmutableMap.of(timePeriod, hostMap));
    return timePeriodMap;
  }
}
