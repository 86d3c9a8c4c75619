/*
 * Unchecked exception that wraps a cause or holds a message, so callers need not declare it.
 */
package com.welridor.smm.kafka.alerts.exception;

public class PolicyExecutionException extends RuntimeException {
    public PolicyExecutionException(Exception e) {
        super(e);
    }

    public PolicyExecutionException(String message) {
        super(message);
    }
}
