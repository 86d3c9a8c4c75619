/*
 * Unchecked, so it passes up without throws clauses; the second constructor also keeps the
 * underlying cause.
 */
package com.welridor.smm.kafka.services.common.errors;

public class MetricsNotCachedException extends RuntimeException {
    public MetricsNotCachedException(String message) {
        super(message);
    }

    public MetricsNotCachedException(String message, Exception cause) {
        super(message, cause);
    }
}
