/*
 * Flow config validation failure, a NifiFlowException carrying only a message.
 */
package com.welridor.smm.kafka.common.errors;

public class NifiFlowConfigValidationException extends NifiFlowException{
    public NifiFlowConfigValidationException(String message) {
        super(message);
    }
}
