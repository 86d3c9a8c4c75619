package com.welridor.smm.kafka.services.metric;

/**
 * Defines possible post process functions
 */
public enum PostProcessFunction {
    /**
     * The declaration order fixes ordinal() values, so reorder only if nothing relies on them.
     */
    RATE,
    DIFF
}
