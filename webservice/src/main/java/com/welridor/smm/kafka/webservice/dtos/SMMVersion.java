/*
 * Holds the version string, serialized as the JSON field "version"; the annotated constructor lets
 * Jackson also read it back.
 */
package com.welridor.smm.kafka.webservice.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SMMVersion {
    @JsonProperty
    private final String version;

    public SMMVersion(@JsonProperty("version") String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
