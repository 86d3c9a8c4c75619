/*
 * Jackson binds the nested section that names the Kafka Authorizer. DefaultSMMAuthorizer.init
 * loads className by reflection and passes the property map unchanged to the authorizer's
 * configure method.
 */
package com.welridor.smm.kafka.services.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The Kafka {@link org.apache.kafka.server.authorizer.Authorizer} class to load and the properties it is configured with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaAuthorizerConfiguration {

    @JsonProperty
    private String className;

    /**
     * Starts empty, so an absent key still hands configure an empty map rather than null.
     */
    @JsonProperty
    private Map<String, Object> properties = new HashMap<>();

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "KafkaAuthorizerConfiguration{className='" + className + "', properties=" + properties + '}';
    }
}
