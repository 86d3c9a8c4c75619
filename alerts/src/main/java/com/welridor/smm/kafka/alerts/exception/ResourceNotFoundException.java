/*
 * Checked exception built from a message, so callers must catch or declare it.
 */
package com.welridor.smm.kafka.alerts.exception;

public class ResourceNotFoundException extends Exception {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
