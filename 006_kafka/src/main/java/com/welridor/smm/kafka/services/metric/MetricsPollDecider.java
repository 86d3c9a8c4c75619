package com.welridor.smm.kafka.services.metric;

/**
 * Answers the questions based on particular datahub's metric implementation
 */
public interface MetricsPollDecider {

    /**
     * Answers whether poll for given parameters is okay or not.
     */
    boolean isReadyToPoll(TimeSpan timeFrame, long lastSuccessfulPollTimeMs, MetricName metricName);


    /**
     * Answers the question what would be the cached time period concerning the given timespan
     */
    TimeSpan.TimePeriod getCachedTimePeriod(TimeSpan timeFrame);
}
