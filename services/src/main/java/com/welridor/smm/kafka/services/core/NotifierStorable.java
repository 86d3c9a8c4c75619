/*
 * Persists a notifier's settings as a storable entity in the "notifier" namespace, keyed by a
 * single LONG field named id. fromConfig copies each field of a NotifierConfiguration into a new
 * instance, and toNotifierConfiguration rebuilds one from the same six fields, so the two convert
 * in both directions. Jackson reads and writes the annotated fields and skips unknown properties.
 */
package com.welridor.smm.kafka.services.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.RateLimiterConfig;
import com.welridor.smm.storage.PrimaryKey;
import com.welridor.smm.storage.StorableKey;
import com.welridor.smm.storage.annotation.StorableEntity;
import com.welridor.smm.storage.catalog.AbstractStorable;
import com.welridor.smm.storage.common.Schema;

import java.util.Collections;
import java.util.Map;

@StorableEntity
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotifierStorable extends AbstractStorable {
    public static final String NAMESPACE = "notifier";
    public static final String ID = "id";

    @JsonProperty
    private Long id;
    @JsonProperty
    private String notifierProviderId;
    @JsonProperty
    private String name;
    @JsonProperty
    private String description;
    @JsonProperty
    private Map<String, Object> config;
    @JsonProperty
    private RateLimiterConfig rateLimiterConfig;

    public NotifierStorable() {}

    /**
     * Assigns the references that the accessors return; no map or rate limiter object is copied
     * here.
     */
    public static NotifierStorable fromConfig(NotifierConfiguration notifierConfiguration) {
        NotifierStorable notifierStorable = new NotifierStorable();
        notifierStorable.id = notifierConfiguration.id();
        notifierStorable.notifierProviderId = notifierConfiguration.notifierProviderId();
        notifierStorable.name = notifierConfiguration.name();
        notifierStorable.description = notifierConfiguration.description();
        notifierStorable.config = notifierConfiguration.config();
        notifierStorable.rateLimiterConfig = notifierConfiguration.rateLimiterConfig();
        return notifierStorable;
    }

    /**
     * Builds a throwaway instance that holds only the id, so the inherited getStorableKey can
     * derive the lookup key; every other field stays null.
     */
    public static StorableKey storableKey(Long id) {
        NotifierStorable notifierStorable = new NotifierStorable();
        notifierStorable.setId(id);
        return notifierStorable.getStorableKey();
    }

    public NotifierConfiguration toNotifierConfiguration() {
        return new NotifierConfiguration(id, notifierProviderId, name, description, config, rateLimiterConfig);
    }

    @Override
    public String getNameSpace() {
        return NAMESPACE;
    }

    /**
     * The key holds one entry: field id of type LONG, mapped to the current id. When id is null,
     * that entry's value is null.
     */
    @Override
    public PrimaryKey getPrimaryKey() {
        return new PrimaryKey(Collections.singletonMap(new Schema.Field(ID, Schema.Type.LONG), id));
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints through toNotifierConfiguration, so it shows the same six fields that the
        // conversion carries.
        return "NotifierStorable{" + toNotifierConfiguration() + '}';
    }
}
