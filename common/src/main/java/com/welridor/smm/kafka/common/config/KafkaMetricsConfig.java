/*
 * Holds the metrics service settings, either filled by Jackson through the private no-arg
 * constructor or passed to the public one, and exposes them through getters. The two static
 * helpers read optional switches from a fetcher property map: requestMetricsSeparately reads any
 * map, and getIndexQueryingThreadsPercentage reads a config's map with a default of 50. equals and
 * hashCode cover every field, while toString leaves out the property map.
 */
package com.welridor.smm.kafka.common.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Settings of the metrics service: the {@code MetricsFetcher} implementation (a class name), the refresh intervals,
 * the inactivity timeouts and the fetcher's own properties (connection settings of the metrics store).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaMetricsConfig {

    /**
     * Key in the properties map; a value whose text is "true" in any letter case turns it on.
     */
    public static final String REQUEST_METRICS_SEPARATELY = "metrics.request.separately";
    /**
     * Key in the properties map, parsed as an int; when absent, 50 is used.
     */
    public static final String INDEX_QUERYING_THREADS_PERCENTAGE = "metrics.index.querying.threads.percentage";
    private static final int DEFAULT_INDEX_QUERYING_THREADS_PERCENTAGE = 50;

    @JsonProperty("metricsFetcherClass")
    private String metricsFetcherClass;

    @JsonProperty("metricsCacheRefreshIntervalMs")
    private long metricsCacheRefreshIntervalMs;

    @JsonProperty("consumerGroupRefreshIntervalMs")
    private long consumerGroupRefreshIntervalMs;

    @JsonProperty("inactiveProducerTimeoutMs")
    private long inactiveProducerTimeoutMs;

    @JsonProperty("inactiveGroupTimeoutMs")
    private long inactiveGroupTimeoutMs;

    @JsonProperty("metricsCacheRefreshThreads")
    private int metricsCacheRefreshThreads;

    /**
     * The public constructor turns a null map into an empty one.
     */
    @JsonProperty("properties")
    private Map<String, Object> config = Collections.emptyMap();

    /**
     * Used by Jackson; fields missing from the JSON keep 0, null or the empty map.
     */
    private KafkaMetricsConfig() {
    }

    /**
     * No value is checked; each is stored as given.
     */
    public KafkaMetricsConfig(String metricsFetcherClass,
                              long metricsCacheRefreshIntervalMs,
                              long consumerGroupRefreshIntervalMs,
                              long inactiveProducerTimeoutMs,
                              long inactiveGroupTimeoutMs,
                              int metricsCacheRefreshThreads,
                              Map<String, Object> config) {
        this.metricsFetcherClass = metricsFetcherClass;
        this.metricsCacheRefreshIntervalMs = metricsCacheRefreshIntervalMs;
        this.consumerGroupRefreshIntervalMs = consumerGroupRefreshIntervalMs;
        this.inactiveProducerTimeoutMs = inactiveProducerTimeoutMs;
        this.inactiveGroupTimeoutMs = inactiveGroupTimeoutMs;
        this.metricsCacheRefreshThreads = metricsCacheRefreshThreads;
        this.config = config != null ? config : Collections.emptyMap();
    }

    public String getMetricsFetcherClass() {
        return metricsFetcherClass;
    }

    public long getMetricsCacheRefreshIntervalMs() {
        return metricsCacheRefreshIntervalMs;
    }

    public long getConsumerGroupRefreshIntervalMs() {
        return consumerGroupRefreshIntervalMs;
    }

    public long getInactiveProducerTimeoutMs() {
        return inactiveProducerTimeoutMs;
    }

    public long getInactiveGroupTimeoutMs() {
        return inactiveGroupTimeoutMs;
    }

    public int getMetricsCacheRefreshThreads() {
        return metricsCacheRefreshThreads;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    /**
     * Whether the fetcher asks the metrics store for each metric in a request of its own instead of one request
     * per group of metrics with the same query tags.
     */
    public static boolean requestMetricsSeparately(Map<String, ?> conf) {
        // A null map counts as unset.
        Object value = conf != null ? conf.get(REQUEST_METRICS_SEPARATELY) : null;
        // String.valueOf lets both Boolean and String values work: Boolean.TRUE and "TRUE" give
        // true, while "yes" or 1 give false.
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Share (in percent of the available processors) of the threads that query the metrics cache index.
     */
    public static int getIndexQueryingThreadsPercentage(KafkaMetricsConfig config) {
        // A null config gives the default of 50.
        Object value = config != null ? config.getConfig().get(INDEX_QUERYING_THREADS_PERCENTAGE) : null;
        // Accepts an Integer or numeric text, so 75 and "75" both give 75; "75.5" throws
        // NumberFormatException, and there is no range check, so 0 or 150 pass through.
        return value != null ? Integer.parseInt(String.valueOf(value)) : DEFAULT_INDEX_QUERYING_THREADS_PERCENTAGE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KafkaMetricsConfig that = (KafkaMetricsConfig) o;
        // Compares all seven fields, with the property map compared by content.
        return metricsCacheRefreshIntervalMs == that.metricsCacheRefreshIntervalMs
                && consumerGroupRefreshIntervalMs == that.consumerGroupRefreshIntervalMs
                && inactiveProducerTimeoutMs == that.inactiveProducerTimeoutMs
                && inactiveGroupTimeoutMs == that.inactiveGroupTimeoutMs
                && metricsCacheRefreshThreads == that.metricsCacheRefreshThreads
                && Objects.equals(metricsFetcherClass, that.metricsFetcherClass)
                && Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals, so equal configs hash alike.
        return Objects.hash(metricsFetcherClass, metricsCacheRefreshIntervalMs, consumerGroupRefreshIntervalMs,
                inactiveProducerTimeoutMs, inactiveGroupTimeoutMs, metricsCacheRefreshThreads, config);
    }

    @Override
    public String toString() {
        // The property map is left out, so its values never appear in the text.
        return "KafkaMetricsConfig{" +
                "metricsFetcherClass='" + metricsFetcherClass + '\'' +
                ", metricsCacheRefreshIntervalMs=" + metricsCacheRefreshIntervalMs +
                ", consumerGroupRefreshIntervalMs=" + consumerGroupRefreshIntervalMs +
                ", inactiveProducerTimeoutMs=" + inactiveProducerTimeoutMs +
                ", inactiveGroupTimeoutMs=" + inactiveGroupTimeoutMs +
                ", metricsCacheRefreshThreads=" + metricsCacheRefreshThreads +
                '}';
    }
}
