package com.welridor.smm.kafka.services.clients;

/**
 * The time buckets of the latency metrics processor's stores.
 */
public enum AggregationGranularity {
    /**
     * Each constant holds its bucket length in seconds; FIFTEEN_MINUTE is 900.
     */
    THIRTY_SECS(30),
    FIFTEEN_MINUTE(15 * 60);

    private final int noOfSeconds;

    AggregationGranularity(int noOfSeconds) {
        this.noOfSeconds = noOfSeconds;
    }

    public int getNoOfSeconds() {
        return noOfSeconds;
    }
}
