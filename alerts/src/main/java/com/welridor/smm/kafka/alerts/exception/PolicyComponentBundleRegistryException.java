/*
 * Unchecked exception that either wraps another exception as its cause or carries a plain message.
 */
package com.welridor.smm.kafka.alerts.exception;

public class PolicyComponentBundleRegistryException extends RuntimeException {
    public PolicyComponentBundleRegistryException(Exception e) {
        super(e);
    }

    public PolicyComponentBundleRegistryException(String message) {
        super(message);
    }
}
