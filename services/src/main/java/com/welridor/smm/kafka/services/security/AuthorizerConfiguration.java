/*
 * Jackson binds the authorizer section of the configuration into this holder and skips unknown
 * keys. DefaultSMMAuthorizer.init then uses the nested section to pick and configure the Kafka
 * authorizer, and reads this level's property map for the answer cache limits.
 */
package com.welridor.smm.kafka.services.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The authorizer section of the configuration: the Kafka authorizer to load and the answer cache's properties
 * ("auth.cache.expiration.ms", "auth.cache.maximum.size").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthorizerConfiguration {

    /**
     * init reads this without a null check, so the section must be present whenever
     * DefaultSMMAuthorizer is used.
     */
    @JsonProperty
    private KafkaAuthorizerConfiguration kafkaAuthorizerConfiguration;

    /**
     * Starts empty, so a configuration without this key yields an empty map and the cache falls
     * back to its default limits.
     */
    @JsonProperty
    private Map<String, Object> properties = new HashMap<>();

    public KafkaAuthorizerConfiguration getKafkaAuthorizerConfiguration() {
        return kafkaAuthorizerConfiguration;
    }

    public void setKafkaAuthorizerConfiguration(KafkaAuthorizerConfiguration kafkaAuthorizerConfiguration) {
        this.kafkaAuthorizerConfiguration = kafkaAuthorizerConfiguration;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "AuthorizerConfiguration{kafkaAuthorizerConfiguration=" + kafkaAuthorizerConfiguration +
                ", properties=" + properties + '}';
    }
}
