/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.welridor.smm.kafka.services.common.errors;

public class InvalidConfigException extends Exception {
    public InvalidConfigException(String message) {
        super(message);
    }
}
