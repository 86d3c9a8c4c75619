/*
 * Holds one notifier's stored settings: id, provider id, name, description, a free-form config map
 * and an optional RateLimiterConfig. Constructors that take an id require it to be non-null, while
 * the id-less ones leave it null for a configuration that has not been given one yet. with copies
 * a configuration under a new id. Jackson fills the annotated fields through the private no-arg
 * constructor, and equality covers all six fields.
 */
package com.welridor.smm.kafka.notification.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotifierConfiguration {
    @JsonProperty
    private Long id;

    @JsonProperty
    private String notifierProviderId;

    @JsonProperty
    private String name;

    @JsonProperty
    private String description;

    /**
     * Not copied and may be null; NotifierConfigTemplate.validate iterates over it, so a null map
     * there throws NullPointerException.
     */
    @JsonProperty
    private Map<String, Object> config;

    /**
     * Optional here, but NotifierWithRateLimiter requires it and throws NullPointerException when
     * it wraps a notifier whose config lacks it.
     */
    @JsonProperty
    private RateLimiterConfig rateLimiterConfig;

    /**
     * Used by Jackson only; deserialized objects skip every constructor check, so id, provider id
     * and name can be null.
     */
    private NotifierConfiguration() {
    }

    /**
     * Convenience form that sets no rate limiter config.
     */
    public NotifierConfiguration(Long id, String notifierProviderId, String name, String description, Map<String, Object> config) {
        this(id, notifierProviderId, name, description, config, null);
    }

    public NotifierConfiguration(Long id,
                                 String notifierProviderId,
                                 String name,
                                 String description,
                                 Map<String, Object> config,
                                 RateLimiterConfig rateLimiterConfig) {

        // Only id, provider id and name are required; description, config and rateLimiterConfig
        // may be null.
        Objects.requireNonNull(id, "id can not be null");
        Objects.requireNonNull(notifierProviderId, "notifierProviderId can not be null");
        Objects.requireNonNull(name, "name can not be null");

        this.id = id;
        this.notifierProviderId = notifierProviderId;
        this.name = name;
        this.description = description;
        this.config = config;
        this.rateLimiterConfig = rateLimiterConfig;
    }

    public NotifierConfiguration(String notifierProviderId, String name, String description, Map<String, Object> config) {
        this(notifierProviderId, name, description, config, null);
    }

    /**
     * Leaves id null, so equals treats this and the same data saved under an id as different
     * configurations.
     */
    public NotifierConfiguration(String notifierProviderId,
                                 String name,
                                 String description,
                                 Map<String, Object> config,
                                 RateLimiterConfig rateLimiterConfig) {

        Objects.requireNonNull(notifierProviderId, "notifierProviderId can not be null");
        Objects.requireNonNull(name, "name can not be null");

        this.notifierProviderId = notifierProviderId;
        this.name = name;
        this.description = description;
        this.config = config;
        this.rateLimiterConfig = rateLimiterConfig;
    }

    /**
     * Produces a new instance that shares the same config map and RateLimiterConfig objects and
     * leaves the original unchanged; for example, with(5L, c) yields c's fields with id 5.
     */
    public static NotifierConfiguration with(Long id, NotifierConfiguration notifierConfiguration) {
        Objects.requireNonNull(id, "id can not be null");
        Objects.requireNonNull(notifierConfiguration, "notifierConfiguration can not be null");
        return new NotifierConfiguration(id,
                                         notifierConfiguration.notifierProviderId(),
                                         notifierConfiguration.name(),
                                         notifierConfiguration.description(), notifierConfiguration.config(),
                                         notifierConfiguration.rateLimiterConfig());
    }

    public Long id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    public Map<String, Object> config() {
        return config;
    }

    public String notifierProviderId() {
        return notifierProviderId;
    }

    public RateLimiterConfig rateLimiterConfig() {
        return rateLimiterConfig;
    }

    @Override
    public String toString() {
        return "NotifierConfiguration{" +
                "id=" + id +
                ", notifierProviderId='" + notifierProviderId + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", config=" + config +
                ", rateLimiterConfig=" + rateLimiterConfig +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotifierConfiguration that = (NotifierConfiguration) o;
        // Because id is part of equality, two configurations with identical settings but different
        // ids are not equal.
        return Objects.equals(id, that.id) &&
                       Objects.equals(notifierProviderId, that.notifierProviderId) &&
                       Objects.equals(name, that.name) &&
                       Objects.equals(description, that.description) && Objects.equals(config, that.config) &&
                       Objects.equals(rateLimiterConfig, that.rateLimiterConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, notifierProviderId, name, description, config, rateLimiterConfig);
    }

}
