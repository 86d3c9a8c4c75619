/*
 * Holds time series per cached period and per host, filled in the background and read by request
 * threads. start schedules refresh on one thread. Each run lists the topic batches and brokers
 * once. Then, for every default time span, it fetches the cluster, broker and host descriptors
 * that are due, swaps the changed part of each host's map in under the write lock, and rebuilds
 * the cluster indices. getMetrics reads under the read lock: it first checks the recorded outcome
 * of the last fetch, then resolves exact or "%" descriptors against the cached keys.
 */
package com.welridor.smm.kafka.services.metric.cache;

import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.common.utils.ThreadUtils;
import com.welridor.smm.kafka.services.common.errors.MetricsNotCachedException;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.metric.AbstractMetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.AggregateFunction;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricName;
import com.welridor.smm.kafka.services.metric.MetricTimeSpanController;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricUtils;
import com.welridor.smm.kafka.services.metric.MetricsFetcher;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.TimeSpan.TimePeriod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the metrics the service serves, per cached time period and host ({@link #CLUSTER} for the cluster-wide ones),
 * refreshed from the fetcher when its {@link MetricTimeSpanController} says a period is due; feeds the {@link CacheIndex}.
 */
public class MetricsCache implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsCache.class);
    /**
     * Host key for cluster-wide series in every per-host map; getMetrics also uses it when no
     * broker is given, and checkCacheRefreshWasSuccessful reads only this host.
     */
    public static final String CLUSTER = "KAFKA_CLUSTER";
    private static final long DEFAULT_REFRESH_INTERVAL_MS = 60_000L;
    /**
     * Topic names per batch handed to the descriptor supplier when the fetcher cannot take one
     * request for all topics.
     */
    private static final int TOPIC_BATCH_SIZE = 50;

    private final MetricsFetcher fetcher;
    private final KafkaMetricsConfig config;
    private final BrokerManagementService brokerManagementService;
    private final TopicManagementService topicManagementService;
    private final CacheIndex cacheIndex;

    /**
     * Maps period, then host, then descriptor to its sorted series. A published host map is never
     * changed in place: refreshHost builds a new one and swaps it in under the write lock.
     */
    private final Map<TimePeriod, Map<String, Map<MetricDescriptor, MetricTsToDataSortedMap<?>>>> metricsCache = new ConcurrentHashMap<>();
    /**
     * Per period and host, the cached descriptors grouped by metric name and aggregate function.
     * It is rebuilt with each host map, so a "%" lookup only sees descriptors that have series.
     */
    private final Map<TimePeriod, Map<String, Map<MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>>>> wildCardResolutionMap = new ConcurrentHashMap<>();
    /**
     * Outcome of the last fetch per period and host, keyed by the wildcard form of the descriptor
     * (see wildCard). Descriptors that differ only in wildcard tag values therefore share one
     * entry.
     */
    private final Map<TimePeriod, Map<String, Map<MetricDescriptor, MetricFetchResult>>> refreshResults = new ConcurrentHashMap<>();
    /**
     * Per period, the time in ms of the last successful fetch for each pollKey; an absent key
     * counts as 0 when the controller is asked whether a poll is due.
     */
    private final Map<TimePeriod, Map<String, Long>> lastSuccessfulPolls = new ConcurrentHashMap<>();
    /**
     * Held for writing only while a host map and its wildcard groups are swapped; getMetrics reads
     * both under the read lock, so it never sees one without the other.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private ScheduledExecutorService scheduler;

    /**
     * Fetches nothing itself: until start or refresh runs, getMetrics throws
     * MetricsNotCachedException.
     */
    public MetricsCache(MetricsFetcher fetcher, KafkaMetricsConfig config, BrokerManagementService brokerManagementService,
                        TopicManagementService topicManagementService, CacheIndex cacheIndex) {
        this.fetcher = fetcher;
        this.config = config;
        this.brokerManagementService = brokerManagementService;
        this.topicManagementService = topicManagementService;
        this.cacheIndex = cacheIndex;
    }

    /**
     * Refreshes the cache now and then every {@code metricsCacheRefreshIntervalMs}.
     */
    public synchronized void start() {
        long intervalMs = config.getMetricsCacheRefreshIntervalMs() > 0 ? config.getMetricsCacheRefreshIntervalMs()
                : DEFAULT_REFRESH_INTERVAL_MS;
        scheduler = ThreadUtils.createScheduledExecutorService(1, "metrics-cache-refresh-%d", true);
        // With an initial delay of 0 the cache fills at once. With a fixed delay, the next run
        // starts intervalMs after the previous one ends; the single thread means runs never
        // overlap.
        scheduler.scheduleWithFixedDelay(this::refresh, 0L, intervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Fetches, for every default time period, the metrics whose poll is due.
     */
    public void refresh() {
        // The catch below is needed: a scheduled task that throws is not run again, so an uncaught
        // exception would stop every later refresh.
        try {
            MetricDescriptorSupplier supplier = fetcher.getMetricDescriptorSupplier();
            List<MetricDescriptor> clusterDescriptors = supplier.getAllClusterMetricDescriptors(topicBatches());
            Collection<BrokerNode> brokers = brokerManagementService.allBrokers();
            for (TimeSpan timeSpan : TimeSpan.getDefaultTimePeriodSpans()) {
                refreshHost(timeSpan, CLUSTER, clusterDescriptors, ds -> fetcher.getClusterMetrics(timeSpan, ds));
                for (BrokerNode broker : brokers) {
                    // Broker and host descriptors land under the same host key. refreshHost starts
                    // from a copy of the current map and drops only the name and function pairs it
                    // fetched, so the second call keeps what the first stored.
                    refreshHost(timeSpan, broker.host(), supplier.getBrokerMetricDescriptors(),
                            ds -> fetcher.getBrokerMetrics(broker, timeSpan, ds));
                    refreshHost(timeSpan, broker.host(), supplier.getBrokerHostMetricDescriptors(),
                            ds -> fetcher.getHostMetrics(broker, timeSpan, ds));
                }
                // Read after this span's cluster refresh. It stays null until a cluster fetch for
                // the period has succeeded once, and until then the index is left alone.
                Map<MetricDescriptor, MetricTsToDataSortedMap<?>> clusterMetrics =
                        metricsCache.getOrDefault(timeSpan.timePeriod(), Collections.emptyMap()).get(CLUSTER);
                if (clusterMetrics != null) {
                    cacheIndex.refreshIndices(timeSpan.timePeriod(), clusterMetrics);
                }
            }
        } catch (RuntimeException e) {
            // Ends only this run, e.g. when listing brokers fails; the next scheduled run starts
            // over.
            LOG.error("Error while refreshing the metrics cache", e);
        }
    }

    /**
     * With batch support, a single batch holding "%" stands for all topics. Otherwise the sorted
     * names are cut into subList views, e.g. 120 names give 0-49, 50-99 and 100-119. No topics
     * give an empty list.
     */
    private List<List<String>> topicBatches() {
        if (fetcher.supportsBatchMetricsRequest()) {
            return Collections.singletonList(Collections.singletonList("%"));
        }
        List<String> topics = topicManagementService.allTopicInfos().stream().map(TopicInfo::name).sorted()
                .collect(Collectors.toList());
        List<List<String>> batches = new ArrayList<>();
        for (int i = 0; i < topics.size(); i += TOPIC_BATCH_SIZE) {
            batches.add(topics.subList(i, Math.min(topics.size(), i + TOPIC_BATCH_SIZE)));
        }
        return batches;
    }

    /**
     * Fetches in one call the due descriptors of one host and period, merges them into that host's
     * map, and records each outcome and poll time.
     */
    private void refreshHost(TimeSpan timeSpan,
                             String host,
                             Collection<MetricDescriptor> descriptors,
                             Function<Collection<MetricDescriptor>, Map<MetricDescriptor, Map<Long, Double>>> fetch) {
        TimePeriod period = timeSpan.timePeriod();
        MetricTimeSpanController controller = fetcher.getMetricTimeSpanController();
        Map<String, Long> lastPolls = lastSuccessfulPolls.computeIfAbsent(period, p -> new ConcurrentHashMap<>());
        // The first filter keeps only descriptors the controller caches under this span's period,
        // so each is fetched for one period only. The second asks with the last successful poll,
        // or 0 if there was none.
        List<MetricDescriptor> due = descriptors.stream()
                .filter(d -> controller.getCachedTimePeriod(timeSpan, d.metricName()) == period)
                .filter(d -> controller.isReadyToPoll(timeSpan, lastPolls.getOrDefault(pollKey(host, d), 0L), d.metricName()))
                .collect(Collectors.toList());
        if (due.isEmpty()) {
            return;
        }
        Map<MetricDescriptor, MetricFetchResult> results = refreshResults.computeIfAbsent(period, p -> new ConcurrentHashMap<>())
                .computeIfAbsent(host, h -> new ConcurrentHashMap<>());
        try {
            // The remote call runs before the lock is taken, so readers are not blocked while it
            // waits.
            Map<MetricDescriptor, MetricTsToDataSortedMap<?>> fetched = MetricUtils.transform(fetch.apply(due));
            // Every cached descriptor sharing a name and function pair with a fetched one is
            // dropped before the new series go in. A series no longer returned, e.g. of a topic
            // that is gone, disappears too.
            Set<MetricDescriptorWildCardResolutionKey> refreshedKeys = due.stream()
                    .map(MetricDescriptorWildCardResolutionKey::new).collect(Collectors.toSet());
            Lock lock = readWriteLock.writeLock();
            lock.lock();
            try {
                Map<MetricDescriptor, MetricTsToDataSortedMap<?>> hostMetrics = new HashMap<>(
                        metricsCache.computeIfAbsent(period, p -> new ConcurrentHashMap<>()).getOrDefault(host, Collections.emptyMap()));
                hostMetrics.keySet().removeIf(d -> refreshedKeys.contains(new MetricDescriptorWildCardResolutionKey(d)));
                hostMetrics.putAll(fetched);
                metricsCache.get(period).put(host, hostMetrics);
                // Regrouped from all keys of the new map, not only the fetched ones.
                wildCardResolutionMap.computeIfAbsent(period, p -> new ConcurrentHashMap<>()).put(host,
                        hostMetrics.keySet().stream().collect(Collectors.groupingBy(MetricDescriptorWildCardResolutionKey::new)));
            } finally {
                lock.unlock();
            }
            long now = System.currentTimeMillis();
            due.forEach(d -> {
                results.put(wildCard(d), MetricFetchResult.ok());
                lastPolls.put(pollKey(host, d), now);
            });
            LOG.debug("Refreshed {} metrics of {} for {}: {} series", due.size(), host, period, fetched.size());
        } catch (Exception e) {
            String message = "Error while fetching metrics of " + host + " for " + period;
            LOG.error(message, e);
            due.forEach(d -> results.put(wildCard(d), MetricFetchResult.error(message, e)));
        }
    }

    /**
     * The cached series of the given descriptors (of the broker, or of the cluster when it is null) from the start of
     * the time span; descriptors with {@code "%"} values get every matching series.
     *
     * @throws MetricsNotCachedException if the descriptors were not fetched (yet) or their last fetch failed
     */
    @SuppressWarnings("unchecked")
    public <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> getMetrics(BrokerNode brokerNode,
                                                                           TimeSpan timeSpan,
                                                                           Collection<MetricDescriptor> descriptors) {
        String host = brokerNode != null ? brokerNode.host() : CLUSTER;
        MetricTimeSpanController controller = fetcher.getMetricTimeSpanController();
        Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics = new HashMap<>();
        // Each descriptor is read from the period the controller caches it under for this span;
        // descriptors in one call can differ.
        Map<TimePeriod, List<MetricDescriptor>> byPeriod = descriptors.stream()
                .collect(Collectors.groupingBy(d -> controller.getCachedTimePeriod(timeSpan, d.metricName())));
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            for (Map.Entry<TimePeriod, List<MetricDescriptor>> entry : byPeriod.entrySet()) {
                // Throws MetricsNotCachedException before this period is read if a descriptor was
                // never fetched or its last fetch failed; the finally still releases the read
                // lock.
                checkCacheRefresh(entry.getValue(), entry.getKey(), host);
                Map<MetricDescriptor, MetricTsToDataSortedMap<?>> hostMetrics =
                        metricsCache.getOrDefault(entry.getKey(), Collections.emptyMap()).getOrDefault(host, Collections.emptyMap());
                Map<MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>> resolution =
                        wildCardResolutionMap.getOrDefault(entry.getKey(), Collections.emptyMap()).getOrDefault(host, Collections.emptyMap());
                for (MetricDescriptor descriptor : entry.getValue()) {
                    // An exact key wins. Otherwise a descriptor with any "%" tag value is resolved
                    // against the cached keys. A descriptor with neither is simply absent from the
                    // result.
                    List<MetricDescriptor> matched = hostMetrics.containsKey(descriptor) ? Collections.singletonList(descriptor)
                            : descriptor.queryTags().containsValue("%") ? findAllMatchingDescriptors(resolution, descriptor)
                            : Collections.emptyList();
                    for (MetricDescriptor match : matched) {
                        // Only points at or after the span start are kept. The cast is unchecked,
                        // so the caller's T must match what the cached series holds.
                        metrics.put(match, new MetricTsToDataSortedMap<>(
                                (Map<Long, T>) hostMetrics.get(match).tailMap(timeSpan.startTimeMs())));
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return metrics;
    }

    public void checkCacheRefreshWasSuccessful(Collection<MetricDescriptor> descriptors, TimePeriod timePeriod) {
        checkCacheRefresh(descriptors, timePeriod, CLUSTER);
    }

    /**
     * Looks each descriptor up in its wildcard form. A null outcome means it was never fetched for
     * this period and host; an error outcome rethrows its message and cause.
     */
    private void checkCacheRefresh(Collection<MetricDescriptor> descriptors, TimePeriod timePeriod, String host) {
        Map<MetricDescriptor, MetricFetchResult> results = refreshResults.getOrDefault(timePeriod, Collections.emptyMap())
                .getOrDefault(host, Collections.emptyMap());
        for (MetricDescriptor descriptor : descriptors) {
            MetricFetchResult result = results.get(wildCard(descriptor));
            if (result == null) {
                throw new MetricsNotCachedException("Metrics could not be found in the cache for " + descriptor);
            }
            if (!result.isOK()) {
                throw new MetricsNotCachedException(result.getErrorMessage(), result.getException());
            }
        }
    }

    /**
     * Candidates share the request's name and function. A candidate matches when each request tag
     * is "%" or equals its value, e.g. {topic: "%", partition: "0"} matches {topic: "a",
     * partition: "0"}. It does not match {topic: "a", partition: "1"}, nor one with no partition
     * tag. Tags only the candidate has are not checked.
     */
    protected List<MetricDescriptor> findAllMatchingDescriptors(Map<MetricDescriptorWildCardResolutionKey, List<MetricDescriptor>> metricDescriptorMap,
                                                                MetricDescriptor descriptor) {
        List<MetricDescriptor> matched = new ArrayList<>();
        for (MetricDescriptor cached : metricDescriptorMap.getOrDefault(new MetricDescriptorWildCardResolutionKey(descriptor),
                Collections.emptyList())) {
            boolean isMatch = descriptor.queryTags().entrySet().stream()
                    .allMatch(tag -> "%".equals(tag.getValue()) || tag.getValue().equals(cached.queryTags().get(tag.getKey())));
            if (isMatch) {
                matched.add(cached);
            }
        }
        return matched;
    }

    /**
     * Sets to "%" each of WILDCARD_TAGS that the copy has, and adds none it lacks. For example, if
     * topic is among them, {topic: "a", partition: "0"} becomes {topic: "%", partition: "0"}.
     */
    private static MetricDescriptor wildCard(MetricDescriptor descriptor) {
        MetricDescriptor copy = MetricDescriptor.copy(descriptor);
        for (String tag : AbstractMetricDescriptorSupplier.WILDCARD_TAGS) {
            copy.queryTags().computeIfPresent(tag, (k, v) -> "%");
        }
        return copy;
    }

    /**
     * The host, a slash and the string form of the wildcard descriptor, so poll times are shared
     * the same way as outcomes.
     */
    private static String pollKey(String host, MetricDescriptor descriptor) {
        return host + '/' + wildCard(descriptor);
    }

    @Override
    public synchronized void close() {
        if (scheduler != null) {
            ThreadUtils.terminateExecutors(Collections.singleton(scheduler), 3L);
        }
    }

    /**
     * Key of the cached descriptors a descriptor with {@code "%"} values may match: its metric name and aggregate function.
     */
    public static class MetricDescriptorWildCardResolutionKey {
        /**
         * Query tags are not part of the key, so every tag variant of a metric falls into one
         * group.
         */
        private final MetricName metricName;
        private final AggregateFunction aggregateFunction;

        public MetricDescriptorWildCardResolutionKey(MetricDescriptor descriptor) {
            this.metricName = descriptor.metricName();
            this.aggregateFunction = descriptor.aggrFunction();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MetricDescriptorWildCardResolutionKey that = (MetricDescriptorWildCardResolutionKey) o;
            return Objects.equals(metricName, that.metricName) && aggregateFunction == that.aggregateFunction;
        }

        @Override
        public int hashCode() {
            return Objects.hash(metricName, aggregateFunction);
        }
    }
}
