/*
 * Holds the latency-metrics settings that Jackson binds from a JSON object, ignoring any keys the
 * class does not declare. Each annotated field starts at a class default, so a key missing from
 * the JSON keeps that default. Callers can also build an instance directly through the public
 * constructor. The Kafka bootstrap servers value has no JSON key annotation and is supplied
 * through its setter. Readers get the TTLs, the cleanup interval, the enable flag, the storage
 * name and the extra client properties from the getters.
 */
package com.welridor.smm.kafka.monitoring.processor.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Properties;

/**
 * Latency metrics config for processing all required configs related to latency metrics.
 *
 * The given config is defined as below.
 *
 * <pre>
 * "latency.metrics.config": {
 *   "metrics.15m.ttl.secs" : 86400,
 *   "metrics.30s.ttl.secs" : 1200,
 *   "metrics.clean.frequency.ms" : 3600000,
 *   "properties": {
 *        "hbase.zookeeper.quorum" : "localhost:2181",
 *        "hbase.zookeeper.property.clientPort" : "2181"
 *    }
 * }
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LatencyMetricsConfig {

    /**
     * 60 * 60 * 24 * 14 = 1,209,600 seconds.
     */
    public static final int DEFAULT_15M_STORE_TTL_AGE_IN_SECS = 60 * 60 * 24 * 14; //14 days
    /**
     * 60 * 60 * 24 = 86,400 seconds.
     */
    public static final int DEFAULT_30S_STORE_TTL_AGE_IN_SECS = 60 * 60 * 24; //1 day
    /**
     * The product is 21,600,000 ms. It is computed in int arithmetic, which it fits, and then
     * widened to long.
     */
    public static final long DEFAULT_CLEANUP_FREQUENCY_MS = 1000 * 60 * 60 * 6; //6 hours

    /**
     * The initializer applies only when this key is absent from the JSON. The example in the class
     * comment overrides it with 86400.
     */
    @JsonProperty("metrics.15m.ttl.secs")
    private int metricStore15mTTLinSecs = DEFAULT_15M_STORE_TTL_AGE_IN_SECS;

    @JsonProperty("metrics.30s.ttl.secs")
    private int metricStore30sTTLinSecs = DEFAULT_30S_STORE_TTL_AGE_IN_SECS;

    @JsonProperty("metrics.clean.frequency.ms")
    private long cleanFrequencyMs = DEFAULT_CLEANUP_FREQUENCY_MS;

    /**
     * Processing stays on unless the JSON sets this key to false. The public constructor never
     * changes it.
     */
    @JsonProperty("enable.latency.metrics.processing")
    private boolean latencyMetricsProcessing = true;

    /**
     * There is no default, so this is null when the key is absent or when the constructor receives
     * null.
     */
    @JsonProperty("latency.metrics.storage")
    private String latencyMetricsStorage;

    /**
     * This may stay null; getProperties() hides that from callers.
     */
    @JsonProperty("properties")
    private Properties properties;

    /**
     * This is filled only by setKafkaBootstrapServers, and the public constructor leaves it null.
     */
    private String kafkaBootstrapServers;

    /**
     * Sets every JSON-backed value except the processing flag, which keeps its true initializer.
     */
    public LatencyMetricsConfig(int metricStore15mTTLinSecs, int metricStore30sTTLinSecs,
                                long cleanFrequencyMs,
                                String latencyMetricsStorage, Properties properties) {
        this.metricStore15mTTLinSecs = metricStore15mTTLinSecs;
        this.metricStore30sTTLinSecs = metricStore30sTTLinSecs;
        this.cleanFrequencyMs = cleanFrequencyMs;
        this.properties = properties;
        this.latencyMetricsStorage = latencyMetricsStorage;
    }

    /**
     * The no-arg constructor lets a deserializer create an instance whose fields already hold the
     * class defaults before the JSON values are applied.
     */
    private LatencyMetricsConfig() {
    }

    public String getKafkaBootstrapServers() {
        return kafkaBootstrapServers;
    }

    public void setKafkaBootstrapServers(String kafkaBootstrapServers) {
        this.kafkaBootstrapServers = kafkaBootstrapServers;
    }

    public int getMetricStore15mTTLinSecs() {
        return metricStore15mTTLinSecs;
    }

    public int getMetricStore30sTTLinSecs() {
        return metricStore30sTTLinSecs;
    }

    public long getCleanFrequencyMs() {
        return cleanFrequencyMs;
    }

    public boolean latencyMetricsProcessingEnabled() {
        return latencyMetricsProcessing;
    }

    public Properties getProperties() {
        // When no properties were given, this returns a new empty Properties on each call, so
        // changes to that object are not kept.
        return properties != null ? properties : new Properties();
    }

    public String getLatencyMetricsStorage() {
        return latencyMetricsStorage;
    }
}
