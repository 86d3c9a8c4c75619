/*
 * Unchecked base exception for flow errors, carrying only a message.
 */
package com.welridor.smm.kafka.common.errors;

public class NifiFlowException extends RuntimeException {
    public NifiFlowException(String message) {
        super(message);
    }
}
