/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.welridor.smm.kafka.alerts.exception;

public class AlertSchedulerException extends RuntimeException {
    public AlertSchedulerException(String message) {
        super(message);
    }
}
