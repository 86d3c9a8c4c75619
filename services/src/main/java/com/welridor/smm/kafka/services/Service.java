package com.welridor.smm.kafka.services;

/**
 * A service of the web service, closed when the program stops.
 */
public interface Service extends AutoCloseable {
}
