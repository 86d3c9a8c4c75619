/*
 * Unchecked exception built from a message alone, with no wrapped cause.
 */
package com.welridor.smm.kafka.alerts.exception;

public class InvalidPolicyTagException extends RuntimeException {
    public InvalidPolicyTagException(String message) {
        super(message);
    }
}
