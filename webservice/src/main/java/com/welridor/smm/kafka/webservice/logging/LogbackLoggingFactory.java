/*
 * Dropwizard logging factory that lets Logback configure itself from its standard sources. It
 * ignores the metric registry and name passed to configure. The constructor binds a
 * ContextInitializer to the shared logger context. configure clears that context and reruns
 * autoconfiguration, and stop does nothing.
 */
package com.welridor.smm.kafka.webservice.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.logging.LoggingFactory;
import io.dropwizard.logging.LoggingUtil;

public class LogbackLoggingFactory implements LoggingFactory {
    @JsonProperty
    private LoggerContext loggerContext;

    @JsonProperty
    private ContextInitializer contextInitializer;

    public LogbackLoggingFactory() {
        // Both fields point at the same shared context, so reset and autoConfig act on the one
        // Dropwizard uses.
        loggerContext = LoggingUtil.getLoggerContext();
        contextInitializer = new ContextInitializer(loggerContext);
    }

    @Override
    public void configure(MetricRegistry metricRegistry, String s) {
        try {
            // The reset must come before autoConfig, so that appenders and levels from an earlier
            // setup do not stay alongside the new ones.
            reset();
            contextInitializer.autoConfig();
        } catch (JoranException e){
            // The interface method declares no checked exception, so Joran parse failures leave
            // configure wrapped as unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
    }

    public void reset(){
        loggerContext.reset();
    }
}
