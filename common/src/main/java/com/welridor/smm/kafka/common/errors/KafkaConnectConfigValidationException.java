package com.welridor.smm.kafka.common.errors;

/**
 * Used to handle any Kafka Connect " Request payload validation failed" related exceptions.
 */
public class KafkaConnectConfigValidationException extends RuntimeException {

    int statusCode;

    public KafkaConnectConfigValidationException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Defaults the status to 400, the HTTP bad-request code, when the caller gives none.
     */
    public KafkaConnectConfigValidationException(String message) {
        this(400, message);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
