/*
 * Checked exception with a message only, so callers must handle or declare it.
 */
package com.welridor.smm.kafka.services.common.errors;

public class InvalidKafkaMetricsApiResponse extends Exception {
    public InvalidKafkaMetricsApiResponse(String message) {
        super(message);
    }
}
