package com.welridor.smm.kafka.services.connect.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConnectorPluginDTO {

    @JsonProperty("class")
    private String connectorPluginClass;

    @JsonProperty
    private String type;

    @JsonProperty
    private String version;

    public String getConnectorPluginClass() {
        return connectorPluginClass;
    }
}
