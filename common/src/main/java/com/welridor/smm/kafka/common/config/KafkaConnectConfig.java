/*
 * Holds the Kafka Connect REST endpoint settings; Lombok generates the getters, setters and both
 * constructors, and further options live in the properties map.
 */
package com.welridor.smm.kafka.common.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Where the Kafka Connect worker's REST API is; absent from the configuration means Kafka Connect is not configured.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaConnectConfig {

    public static final String SAMPLE_PLUGIN_CONFIGS_PATH = "samplePluginConfigsPath";

    private String protocol;
    private String host;
    private Integer port;
    private String hostPorts;
    /**
     * Starts empty so getSamplePluginConfigsPath works on a fresh instance; the setter or the
     * all-args constructor can replace it, including with null.
     */
    private Map<String, Object> properties = new HashMap<>();

    public String getSamplePluginConfigsPath() {
        // Null when the key is absent; a non-String value throws ClassCastException.
        return (String) properties.get(SAMPLE_PLUGIN_CONFIGS_PATH);
    }

    @Override
    public String toString() {
        // The properties map is left out of the text.
        return "KafkaConnectConfig{protocol='" + protocol + "', host='" + host + "', port=" + port
                + ", hostPorts='" + hostPorts + "'}";
    }
}
