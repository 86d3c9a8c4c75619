/*
 * Holds shared string constants for the processor: Kafka Streams store names, the key delimiter
 * and schema file locations.
 */
package com.welridor.smm.kafka.monitoring.processor.utils;

public final class Constants {

    public static final String PRODUCER_STORE_NAME_30SEC = "smm-producer-table-30s";
    public static final String CONSUMER_STORE_NAME_30SEC = "smm-consumer-table-30s";
    public static final String PRODUCER_STORE_NAME_15MIN = "smm-producer-table-15m";
    public static final String CONSUMER_STORE_NAME_15MIN = "smm-consumer-table-15m";
    /**
     * Index stores map a topic, partition and optional group key to the integer prefix used in
     * metric store keys.
     */
    public static final String PRODUCER_INDEX_STORE = "producer-metrics-keys-index";
    public static final String CONSUMER_INDEX_STORE = "consumer-metrics-keys-index";
    /**
     * Joins key parts in both index and metric store keys, for example topic:partition or
     * index:second.
     */
    public static final String DELIMITER = ":";
    public static final String PROPERTY_SCHEMA_DIRECTORY = "smm.processing.schemas.directory";
    public static final String PRODUCER_METRICS_JAR_PATH = "schemas/ProducerMetric.avsc";
    public static final String CONSUMER_METRICS_JAR_PATH = "schemas/ConsumerMetric.avsc";
    public static final String PRODUCER_METRICS_SCHEMA_RESOURCE = "ProducerMetric.avsc";
    public static final String CONSUMER_METRICS_SCHEMA_RESOURCE = "ConsumerMetric.avsc";

    /**
     * A private constructor keeps this holder of constants from being instantiated.
     */
    private Constants() {
    }


}
