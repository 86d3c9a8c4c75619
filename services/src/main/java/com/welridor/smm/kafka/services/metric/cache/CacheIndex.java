/*
 * Keeps an in-memory index of cached metric time series for each time period, so callers can look
 * series up either by the value of a descriptor's primary key tag or as the whole set stored under
 * a descriptor's key. refreshIndices takes the write lock, drops every entry of the given time
 * period, rebuilds both maps from the supplied metrics, then publishes immutable snapshots through
 * finalizeRefresh. Each public query sends one task per descriptor to a fixed thread pool. Each
 * task takes the read lock, reads a snapshot and trims the series to fromTimeStamp. getAllFutures
 * then merges the results into one map keyed by the queried descriptor, and close stops the pool.
 */
package com.welridor.smm.kafka.services.metric.cache;

import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.common.utils.HashMaps;
import com.welridor.smm.kafka.common.utils.ThreadUtils;
import com.welridor.smm.kafka.services.metric.AggregateFunction;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricName;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class CacheIndex implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(CacheIndex.class);
    private final MetricDescriptorSupplier supplier;
    /**
     * Used only to run the per-descriptor lookup tasks of the two public query methods.
     */
    private final ExecutorService metricsQueryingExecutor;
    /**
     * refreshIndices writes both maps under the write lock, and each lookup reads them under the
     * read lock, so lookups never see a half-rebuilt period.
     */
    private final ReadWriteLock readWriteLock;
    // no need of synchronizing these maps as reads/writes are protected by readWriteLock.
    private final Map<IndexKey, IndexValues> indexByKey = new HashMap<>();
    /**
     * Uses the same IndexKey as indexByKey, and the two maps are always cleared and rebuilt
     * together for a time period.
     */
    private final Map<IndexKey, WildCardValues> wildCardIndex = new HashMap<>();

    public CacheIndex(MetricDescriptorSupplier supplier, KafkaMetricsConfig config) {
        this.supplier = supplier;

        // Thread count is processors times the configured percentage divided by 100, with integer
        // division, and at least 1: 8 processors at 25 give 2 threads, while 2 processors at 25
        // give 50 / 100 = 0, which is raised to 1.
        metricsQueryingExecutor = ThreadUtils.createFixedPoolExecutorService(
                Math.max(1, Runtime.getRuntime().availableProcessors() * KafkaMetricsConfig.getIndexQueryingThreadsPercentage(config) / 100),
                "index-querying-executor-%d",
                true);
        readWriteLock = new ReentrantReadWriteLock();
    }

    /**
     * Each map value is the key-tag value to search for under its descriptor, such as a topic
     * name. Blocks until every task finishes, and a descriptor with no match maps to an empty map.
     */
    public <T> Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> getMetricsByKey(
            @NonNull TimeSpan.TimePeriod timePeriod,
            @NonNull Map<MetricDescriptor, String> descriptorToSearchKeyMap,
            long fromTimeStamp) {
        List<Future<Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>>>> futures =
                new ArrayList<>(descriptorToSearchKeyMap.size());
        for (Map.Entry<MetricDescriptor, String> entry : descriptorToSearchKeyMap.entrySet()) {
            MetricDescriptor descriptor = entry.getKey();
            futures.add(
                    metricsQueryingExecutor.submit(() -> {
                        Optional<Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> extractedMetricsOptional =
                                getMetricsByKey(timePeriod, descriptor, entry.getValue());
                        return returnMetricsIfPresentEmptyMapValueOtherwise(extractedMetricsOptional, descriptor, fromTimeStamp);
                    }
                    )
            );
        }

        // Waits on the futures in submission order; the first failure is rethrown and the
        // remaining tasks are not awaited.
        Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> metrics = getAllFutures(futures);
        LOG.trace("Fetched metrics from Index. TimePeriod: {}, from timestamp: {}, Queried MetricDescriptors to Search Key Tags: {}, Result: {}",
                timePeriod, fromTimeStamp, descriptorToSearchKeyMap, metrics);
        return metrics;
    }

    /**
     * Returns every series stored under each descriptor's IndexKey, whatever the value of its key
     * tag.
     */
    public <T> Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> getWildCardMetrics(@NonNull TimeSpan.TimePeriod timePeriod,
                                                                                                        @NonNull Collection<MetricDescriptor> descriptors,
                                                                                                        long fromTimeStamp) {
        List<Future<Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>>>> futures =
                new ArrayList<>(descriptors.size());
        for (MetricDescriptor metricDescriptor : descriptors) {
            futures.add(
                    metricsQueryingExecutor.submit(
                            () -> {
                                Optional<Map<MetricDescriptor,MetricTsToDataSortedMap<T>>> extractedMetricsOptional =
                                        getWildCardMetrics(timePeriod, metricDescriptor);
                                return returnMetricsIfPresentEmptyMapValueOtherwise(extractedMetricsOptional, metricDescriptor, fromTimeStamp);
                            }
                    )
            );
        }

        Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> metrics = getAllFutures(futures);
        LOG.trace("Fetched metrics from Index using wildcard. TimePeriod: {}, queried MetricDescriptors: {}, " +
                "fetch from Timestamp: {}, Result: {}", timePeriod, descriptors, fromTimeStamp, metrics);
        return metrics;
    }

    /**
     * Replaces only the entries for timePeriod and leaves entries of other periods in place.
     * Indexed descriptors must have an index key tag, or storeNonWildcardMetrics throws a
     * RuntimeException.
     */
    public void refreshIndices(@NonNull TimeSpan.TimePeriod timePeriod, @NonNull Map<MetricDescriptor, MetricTsToDataSortedMap<?>> metrics) {
        long startTimeMs = System.currentTimeMillis();
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            // remove all old values before updating
            removeEntriesWhereTimePeriodMatches(timePeriod);

            for (Map.Entry<MetricDescriptor, MetricTsToDataSortedMap<?>> entry : metrics.entrySet()) {
                MetricDescriptor metricDescriptor = entry.getKey();
                // Descriptors the supplier does not index are skipped and cannot be found by
                // either query.
                if (supplier.isDescriptorIndexed(metricDescriptor)) {
                    // The key holds metric name, aggregate function, immutable query tags and
                    // period, so series that differ only in other tags share one key.
                    IndexKey indexKey = new IndexKey(metricDescriptor, timePeriod, getImmutableQueryTags(metricDescriptor));
                    storeNonWildcardMetrics(entry, metricDescriptor, indexKey);

                    wildCardIndex.computeIfAbsent(indexKey, x -> new WildCardValues())
                            .storeMetrics(metricDescriptor, entry.getValue());
                }
            }

            // update immutableIndices
            wildCardIndex.forEach((key, value) -> value.finalizeRefresh());
            // Lookups read only the immutable snapshots, so new data stays invisible until this
            // copy runs; entries of other periods are re-copied with unchanged content.
            indexByKey.forEach((key, value) -> value.finalizeRefresh());
        } finally {
            lock.unlock();
        }
        LOG.debug("Time taken to udpate IndexCache {} ms, for timePeriod: {}", System.currentTimeMillis() - startTimeMs, timePeriod);

        // These sizes count keys across all time periods, not only the refreshed one.
        LOG.debug("Refreshed Metrics Index. Timeperiod: {}, WildCard Indicies size: {}", timePeriod, wildCardIndex.size());
        LOG.debug("Refreshed Metrics Index. Timeperiod: {}, Key-based Indicies size: {}", timePeriod, indexByKey.size());

        LOG.trace("Refreshed Metrics Index. Timeperiod: {}, WildCard Indices: {}", timePeriod, wildCardIndex);
        LOG.trace("Refreshed Metrics Index. Timeperiod: {}, Indices By Key: {}", timePeriod, indexByKey);
    }

    private void storeNonWildcardMetrics(Map.Entry<MetricDescriptor, MetricTsToDataSortedMap<?>> entry,
                                                MetricDescriptor metricDescriptor,
                                                IndexKey indexKey) {
        IndexValues indexValues = indexByKey.computeIfAbsent(indexKey, x -> new IndexValues());
        Optional<String> primaryKeyTagOptional = supplier.getIndexKeyTag(metricDescriptor);

        // Every indexed descriptor must have a primary key tag, because the key-based index is
        // grouped by that tag's value.
        if (primaryKeyTagOptional.isPresent()) {
            indexValues.storeMetrics(entry, primaryKeyTagOptional.get());
        } else {
            throw new RuntimeException("Could not find primaryKeyComponent for MetriDescriptor! " + metricDescriptor);
        }
    }

    /**
     * Each task returns a single-entry map keyed by its queried descriptor, so putAll merges them.
     * A descriptor queried twice is simply overwritten.
     */
    private <T> Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> getAllFutures(
            List<Future<Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>>>> futures) {
        Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> result = new HashMap<>();
        for (Future<Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>>> future : futures) {
            try {
                result.putAll(future.get());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so callers further up can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Error while querying metrics from CacheIndex!", e);
            } catch (ExecutionException e) {
                // Unwraps the cause so the wrapped exception shows the real lookup failure, not
                // the executor wrapper.
                throw new RuntimeException("Error while querying metrics from CacheIndex!", e.getCause());
            }
        }

        return result;
    }

    // adapts results by checking the timestamps of metrics and adapting the metrics to be filtered
    // if the metric has 1 value not older than fromTimeStamp, it is returned as is
    // Metrics missing in the cache are filled with empty map.
    private <T> Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> returnMetricsIfPresentEmptyMapValueOtherwise(
            Optional<Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> extractedMetricsOptional,
            MetricDescriptor metricDescriptor,
            long fromTimeStamp) {
        // A lookup that found nothing still yields an entry, with an empty immutable map, so
        // callers get a result for every queried descriptor.
        if (!extractedMetricsOptional.isPresent()) {
            return HashMaps.create(metricDescriptor, ImmutableMap.of());
        }

        Map<MetricDescriptor, MetricTsToDataSortedMap<T>> extractedMetrics = extractedMetricsOptional.get();
        Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics = new HashMap<>(extractedMetrics.size());
        for (Map.Entry<MetricDescriptor, MetricTsToDataSortedMap<T>> metricsEntry : extractedMetrics.entrySet()) {
            MetricTsToDataSortedMap<T> metricsForEntry = metricsEntry.getValue();
            // A one-point series whose timestamp is not before fromTimeStamp is returned as is,
            // with no copy. For example {1000:x} with fromTimeStamp 900 is kept as is, while with
            // 1100 it falls to tailMap and becomes empty.
            if (metricsForEntry.size() == 1 &&
                    metricsForEntry.firstEntry().getKey() >= fromTimeStamp) {
                metrics.put(metricsEntry.getKey(), metricsForEntry);
            } else {
                // Copies only the points from fromTimeStamp onward, so the shared cached series is
                // never changed. For example {100:a, 200:b, 300:c} with fromTimeStamp 250 becomes
                // {300:c}.
                metrics.put(metricsEntry.getKey(),
                        new MetricTsToDataSortedMap<>(metricsEntry.getValue().tailMap(fromTimeStamp)));
            }
        }
        // The outer key is the queried descriptor, and the inner keys are the stored descriptors
        // that matched it.
        return HashMaps.create(metricDescriptor, metrics);
    }

    /**
     * Builds the same IndexKey that refreshIndices builds for this descriptor. It returns empty
     * when the key is absent or no series has keyValue as its primary tag value.
     */
    private <T> Optional<Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> getMetricsByKey(
            @NonNull TimeSpan.TimePeriod timePeriod,
            @NonNull MetricDescriptor metricDescriptor,
            @NonNull String keyValue) {

        IndexKey indexKey = new IndexKey(metricDescriptor, timePeriod, getImmutableQueryTags(metricDescriptor));
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            return Optional.ofNullable(indexByKey.get(indexKey))
                    .flatMap(indexValues -> indexValues.getMetrics(keyValue));
        } finally {
            lock.unlock();
        }
    }

    private <T> Optional<Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> getWildCardMetrics(@NonNull TimeSpan.TimePeriod timePeriod,
                                                                                @NonNull MetricDescriptor metricDescriptor) {
        // Holds the descriptor's own immutable query tags, so a lookup only finds series stored
        // under a descriptor with the same name, aggregate function, tags and period.
        IndexKey indexKey = new IndexKey(metricDescriptor, timePeriod, getImmutableQueryTags(metricDescriptor));
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            return Optional.ofNullable(wildCardIndex.get(indexKey))
                    .flatMap(wildCardValues -> wildCardValues.getMetrics());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when the supplier has no immutable tags; the same null is used on write and
     * read, so the keys still match.
     */
    private Map<String, String> getImmutableQueryTags(MetricDescriptor metricDescriptor) {
        Optional<Map<String, String>> keyComponentsOptional = supplier.getImmutableQueryTags(metricDescriptor);
        return keyComponentsOptional.orElse(null);
    }

    /**
     * Both maps are cleared by the same rule, so neither keeps entries of this period that the
     * other lacks.
     */
    private void removeEntriesWhereTimePeriodMatches(TimeSpan.TimePeriod timePeriod) {
        indexByKey.entrySet().removeIf(entry -> entry.getKey().getTimePeriod().equals(timePeriod));
        wildCardIndex.entrySet().removeIf(entry -> entry.getKey().getTimePeriod().equals(timePeriod));
    }

    @Override
    public void close() {
        // Stops the query pool; the instance should not be queried after this.
        ThreadUtils.terminateExecutors(Collections.singleton(metricsQueryingExecutor), 3L);
    }

    /**
     * Lombok equality covers all four fields, and tag maps are compared by content, so a key
     * rebuilt for a lookup equals the one stored during refresh.
     */
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Getter
    @ToString
    @EqualsAndHashCode
    static class IndexKey {
        private final TimeSpan.TimePeriod timePeriod;
        private final MetricName metricName;
        private final AggregateFunction aggregateFunction;
        private final Map<String, String> immutableQueryTags;

        IndexKey(MetricDescriptor descriptor, TimeSpan.TimePeriod timePeriod, Map<String, String> keyComponents) {
            this(timePeriod, descriptor.metricName(), descriptor.aggrFunction(), keyComponents);
        }
    }

    /**
     * Maps a primary key tag value to the series of every descriptor that has that value. indices
     * is filled during refresh, and immutableIndices is the snapshot that queries read.
     */
    private static class IndexValues<T> {
        private final Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> indices = new HashMap<>();
        private Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> immutableIndices = ImmutableMap.of();

        // Here primaryKeyTag specifies the primary component of the MetricDescriptor's Composite key
        // For instance for key: topic:test,partition:0, primaryKeyComponent would be "topic"
        void storeMetrics(@NonNull Map.Entry<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics, String primaryKeyTag) {
            // Groups by the value of the primary tag. A descriptor tagged topic:test,partition:0
            // with primary tag topic is stored under "test", next to the other partitions of that
            // topic.
            indices
                    .computeIfAbsent(metrics.getKey().queryTags().get(primaryKeyTag), x -> new HashMap<>())
                    .put(metrics.getKey(), metrics.getValue());
        }

        void finalizeRefresh() {
            // ImmutableMap.copyOf copies only the outer map, so the inner per-value maps are
            // shared with indices. Every stored key must be non-null, because ImmutableMap rejects
            // null keys.
            immutableIndices = ImmutableMap.copyOf(indices);
        }

        Optional<Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> getMetrics(@NonNull String keyValue) {
            Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics = immutableIndices.get(keyValue);
            // A missing or empty group becomes Optional.empty, which the caller turns into an
            // empty result map.
            return CollectionUtils.isEmpty(metrics) ? Optional.empty() : Optional.of(metrics);
        }

        IndexValues() {
        }

        @Override
        public String toString() {
            return "CacheIndex.IndexValues(indices=" + this.indices + ", immutableIndices=" + this.immutableIndices + ")";
        }
    }

    /**
     * Holds every series stored under one IndexKey, keyed by full descriptor, for wildcard queries
     * that ignore the key tag value.
     */
    private static class WildCardValues<T> {
        private final Map<MetricDescriptor, MetricTsToDataSortedMap<T>> indices = new HashMap<>();
        private Map<MetricDescriptor, MetricTsToDataSortedMap<T>> immutableIndices = ImmutableMap.of();

        void storeMetrics(MetricDescriptor metricDescriptor,
                          MetricTsToDataSortedMap<T> value) {
            indices.put(metricDescriptor, value);
        }

        void finalizeRefresh() {
            // Publishes what was stored during the refresh so that getMetrics can read it under
            // the read lock.
            immutableIndices = ImmutableMap.copyOf(indices);
        }

        Optional<Map<MetricDescriptor, MetricTsToDataSortedMap<T>>> getMetrics() {
            // An empty snapshot gives Optional.empty, so the caller reports an empty map.
            return immutableIndices.isEmpty() ? Optional.empty() : Optional.of(immutableIndices);
        }

        WildCardValues() {
        }

        @Override
        public String toString() {
            return "CacheIndex.WildCardValues(indices=" + this.indices + ", immutableIndices=" + this.immutableIndices + ")";
        }
    }

}
