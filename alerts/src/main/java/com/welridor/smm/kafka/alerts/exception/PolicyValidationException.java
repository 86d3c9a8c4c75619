/*
 * Checked exception built only by wrapping another exception as its cause.
 */
package com.welridor.smm.kafka.alerts.exception;

public class PolicyValidationException extends Exception {
    public PolicyValidationException(Exception e) {
        super(e);
    }
}
