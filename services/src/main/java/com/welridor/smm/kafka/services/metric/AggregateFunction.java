package com.welridor.smm.kafka.services.metric;

/**
 * Defines how the values of the series matched by one metric descriptor are aggregated.
 */
public enum AggregateFunction {
    SUM,
    AVG,
    MIN,
    MAX,
    SUM_OVER_TIME,
    SUM_SUM_OVER_TIME,
    RANGE,
    QUERY_RANGE
}
