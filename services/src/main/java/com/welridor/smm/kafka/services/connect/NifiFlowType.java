/*
 * Flow kinds; Jackson writes each as its lowercase name, e.g. sink_and_source.
 */
package com.welridor.smm.kafka.services.connect;

import com.fasterxml.jackson.annotation.JsonValue;

public enum NifiFlowType {
    SINK, SOURCE, SINK_AND_SOURCE;

    @JsonValue
    public String displayName() {
        return name().toLowerCase();
    }
}
