/*
 * Unchecked exception for a configuration that fails validation, with or without a cause; the HTTP
 * notifier provider's validateNotifier throws it.
 */
package com.welridor.smm.kafka.common.errors;

public class ConfigValidationException extends RuntimeException {

    public ConfigValidationException(String message) {
        super(message);
    }

    public ConfigValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
