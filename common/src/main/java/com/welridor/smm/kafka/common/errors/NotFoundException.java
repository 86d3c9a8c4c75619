/*
 * Unchecked exception that carries only a message and never a cause.
 */
package com.welridor.smm.kafka.common.errors;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
