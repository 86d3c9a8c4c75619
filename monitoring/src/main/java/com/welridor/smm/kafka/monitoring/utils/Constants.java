/*
 * Holds string constants for schema locations and a separator, plus the time-bucket width; the
 * private constructor blocks instances.
 */
package com.welridor.smm.kafka.monitoring.utils;

/**
 * Utility class which has all constants of the project.
 */
public final class Constants {

    private Constants() { }
    public static final String PROPERTY_SCHEMA_DIRECTORY = "smm.schemas.directory";

    public static final String MONITORING_PRODUCER_METRICS_JAR_PATH = "schemas/MonitoringProducerMetrics.avsc";
    public static final String MONITORING_CONSUMER_METRICS_JAR_PATH = "schemas/MonitoringConsumerMetrics.avsc";

    public static final String MONITORING_PRODUCER_METRICS_SCHEMA_RESOURCE = "MonitoringProducerMetrics.avsc";
    public static final String MONITORING_CONSUMER_METRICS_SCHEMA_RESOURCE = "MonitoringConsumerMetrics.avsc";

    public static final String DELIMITER = ":";

    public static final int TIME_BUCKET_MS = 30000;
    /**
     * Derived by integer division: 30000 / 1000 gives 30; a millisecond value not divisible by
     * 1000 would be truncated, e.g. 1500 gives 1.
     */
    public static final int TIME_BUCKET_SECS = TIME_BUCKET_MS / 1000;

}
