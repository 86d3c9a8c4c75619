package com.welridor.smm.kafka.services.metric;

/**
 * Answers the questions based on particular datahub's metric implementation
 */
public interface MetricTimeSpanController {

    /**
     * Answers whether poll for given parameters is okay or not.
     */
    boolean isReadyToPoll(TimeSpan timeFrame, long lastSuccessfulPollTimeMs, MetricName metricName);


    /**
     * Answers the question what would be the cached time period concerning the given timespan
     */
    TimeSpan.TimePeriod getCachedTimePeriod(TimeSpan timeFrame, MetricName metricName);

    /**
     * Answers whether metrics of the given timespan are served from the cache (true for the spans of a {@link TimeSpan.TimePeriod})
     */
    default boolean isTimeStampCached(TimeSpan timeFrame) {
        // Only spans that carry a time period count as cached. A span whose period is null returns
        // false.
        return timeFrame.timePeriod() != null;
    }
}
