/*
 * JSON form of a connector plugin, holding its class name, type and version.
 */
package com.welridor.smm.kafka.services.connect.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConnectorPluginDTO {

    /**
     * Written and read under the JSON name "class", because that word cannot be a Java field name.
     */
    @JsonProperty("class")
    private String connectorPluginClass;

    @JsonProperty
    private String type;

    @JsonProperty
    private String version;

    /**
     * Gives Jackson a no-argument constructor when reading JSON; the fields are then filled
     * through their annotations.
     */
    private ConnectorPluginDTO() {
    }

    public ConnectorPluginDTO(String connectorPluginClass, String type, String version) {
        this.connectorPluginClass = connectorPluginClass;
        this.type = type;
        this.version = version;
    }

    public String getConnectorPluginClass() {
        return connectorPluginClass;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }
}
