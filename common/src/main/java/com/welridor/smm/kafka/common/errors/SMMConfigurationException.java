package com.welridor.smm.kafka.common.errors;

public class SMMConfigurationException extends RuntimeException {

    public SMMConfigurationException(String message) {
        super(message);
    }

    /**
     * Thrown if an object of the passed class expects property {@code property} to be set, but it
     * is unset.
     */
    public SMMConfigurationException(Class configurationClass, String property) {
        // Uses the fully qualified class name, so class a.B and property url give "a.B expects url
        // property".
        super(String.format("%s expects %s property", configurationClass.getName(), property));
    }

}
