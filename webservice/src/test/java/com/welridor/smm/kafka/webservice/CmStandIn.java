package com.welridor.smm.kafka.webservice;

import com.welridor.smm.stubs.cm.CmApiStandIn;

import io.dropwizard.testing.ConfigOverride;

import java.io.File;

/**
 * The Cloudera Manager API stand-in that the program's metrics service reaches at start (one for the test JVM, on a
 * free port), answering from the series of cm-series.json.
 */
final class CmStandIn {
    /**
     * Static, so every test class in the JVM shares one, whatever order they load in.
     */
    static final CmApiStandIn CM;

    static {
        try {
            CM = new CmApiStandIn(0, new File(CmStandIn.class.getResource("/cm-series.json").toURI()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private CmStandIn() {
    }

    /** Points the program's CM client at the stand-in. */
    static ConfigOverride port() {
        // The escaped dots keep "cm.metrics.port" one key under properties, not a nested path; the
        // port is read lazily.
        return ConfigOverride.config("cmServerClientConfig.properties.cm\\.metrics\\.port", () -> String.valueOf(CM.port()));
    }
}
