/*
 * Persists an alert policy as a storable entity in the "alert_policy" namespace. The constructor
 * that takes an AlertPolicy copies nine of its values one by one, and the getters hand them back
 * unchanged. The primary key is built from the id alone, as a single LONG field named "id", so the
 * key depends on no other field.
 */
package com.welridor.smm.kafka.alerts.storable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.storage.PrimaryKey;
import com.welridor.smm.storage.annotation.StorableEntity;
import com.welridor.smm.storage.catalog.AbstractStorable;
import com.welridor.smm.storage.common.Schema;

import java.util.Collections;

@StorableEntity
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertPolicyStorable extends AbstractStorable {
    /**
     * Returned by getNameSpace.
     */
    public static final String NAMESPACE = "alert_policy";
    /**
     * Name of the single key field built in getPrimaryKey.
     */
    public static final String ID = "id";

    @JsonProperty
    private Long id;
    @JsonProperty
    private String name;
    @JsonProperty
    private String description;
    @JsonProperty
    private Boolean enabled;
    @JsonProperty
    private Integer version;
    /**
     * Policy expression text, for example "ALERT IF ( TOPIC BYTES_IN_PER_SEC > 1 )".
     */
    @JsonProperty
    private String policy;
    @JsonProperty
    private Long executionIntervalInMillis;
    @JsonProperty
    private Long executionDelayInMillis;
    @JsonProperty
    private Long timestamp;

    public AlertPolicyStorable() {}

    /**
     * Every field except id stays null; getPrimaryKey needs only the id.
     */
    public AlertPolicyStorable(Long id) {
        this.id = id;
    }

    /**
     * The AlertPolicy must not be null, since its accessors are called directly.
     */
    public AlertPolicyStorable(AlertPolicy alertPolicy) {
        this.id = alertPolicy.id();
        this.name = alertPolicy.name();
        this.description = alertPolicy.description();
        this.enabled = alertPolicy.enabled();
        this.version = alertPolicy.version();
        this.policy = alertPolicy.policy();
        this.executionIntervalInMillis = alertPolicy.executionIntervalInMillis();
        this.executionDelayInMillis = alertPolicy.executionDelayInMillis();
        this.timestamp = alertPolicy.timestamp();
    }

    @Override
    public String getNameSpace() {
        return NAMESPACE;
    }

    @Override
    public PrimaryKey getPrimaryKey() {
        // One-entry map from the LONG "id" field to the id; a null id yields a key that holds
        // null.
        return new PrimaryKey(Collections.singletonMap(new Schema.Field(ID, Schema.Type.LONG), id));
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Integer getVersion() {
        return version;
    }

    public String getPolicy() {
        return policy;
    }

    public Long getExecutionIntervalInMillis() {
        return executionIntervalInMillis;
    }

    public Long getExecutionDelayInMillis() {
        return executionDelayInMillis;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "AlertPolicyStorable{id=" + id + ", name='" + name + "', description='" + description + "', enabled=" + enabled
                + ", version=" + version + ", policy='" + policy + "', executionIntervalInMillis=" + executionIntervalInMillis
                + ", executionDelayInMillis=" + executionDelayInMillis + ", timestamp=" + timestamp + '}';
    }
}
