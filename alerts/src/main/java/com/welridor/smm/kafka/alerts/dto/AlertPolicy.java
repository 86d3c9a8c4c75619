/*
 * Describes one alert policy as exchanged over JSON or built from a stored policy record. It holds
 * the policy text, a version, an execution interval and delay, and a collection of notifier ids.
 * Both public constructors require a non-empty name and policy text, a version of at least 1, a
 * positive interval and delay, and at least one notifier id. Only id, enabled and timestamp can
 * change after construction.
 */
package com.welridor.smm.kafka.alerts.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.alerts.storable.AlertPolicyStorable;

import java.util.Collection;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertPolicy {
    @JsonProperty
    private Long id;

    @JsonProperty
    @NotEmpty
    private String name;

    @JsonProperty
    private String description;

    @JsonProperty
    private Boolean enabled;

    @JsonProperty
    @Min(1)
    private Integer version;

    @JsonProperty
    @NotEmpty
    private String policy;

    @JsonProperty
    @Min(1)
    private Long executionIntervalInMillis;

    @JsonProperty
    @Min(1)
    private Long executionDelayInMillis;

    @JsonProperty
    @Size(min = 1)
    private Collection<Long> notifierIds;

    @JsonProperty
    private Long timestamp;


    /**
     * No-arg constructor for Jackson, which can fill the annotated private fields directly. That
     * path runs none of the constructor checks.
     */
    private AlertPolicy() {}

    /**
     * Copies every field from the storable and takes the notifier ids separately, then applies all
     * checks of the id-bearing constructor. A stored record with a null id therefore fails here.
     */
    public AlertPolicy(AlertPolicyStorable alertPolicyStorable, Collection<Long> notifierIds) {
        this(alertPolicyStorable.getId(), alertPolicyStorable.getName(),
        alertPolicyStorable.getDescription(), alertPolicyStorable.getEnabled(),
                alertPolicyStorable.getVersion(), alertPolicyStorable.getPolicy(),
        alertPolicyStorable.getExecutionIntervalInMillis(), alertPolicyStorable.getExecutionDelayInMillis(),
                notifierIds, alertPolicyStorable.getTimestamp());
    }

    /**
     * Used when the id is already known. Description, enabled and timestamp may be null; every
     * other argument is required.
     */
    public AlertPolicy(Long id, String name, String description, Boolean enabled,
                       Integer version, String policy, Long executionIntervalInMillis,
                       Long executionDelayInMillis, Collection<Long> notifierIds, Long timestamp) {
        // The null checks come first because the comparisons below unbox the Integer and Long
        // values. On null, that unboxing would throw a NullPointerException with no message.
        Objects.requireNonNull(id, "id can not be null");
        Objects.requireNonNull(name, "name can not be null");
        Objects.requireNonNull(version, "version can not be null");
        Objects.requireNonNull(policy, "policy can not be null");
        Objects.requireNonNull(executionIntervalInMillis, "executionIntervalInMillis can not be null");
        Objects.requireNonNull(executionDelayInMillis, "executionDelayInMillis can not be null");
        Objects.requireNonNull(notifierIds, "notifierIds can not be null");

        // Each rule throws IllegalStateException. For example, an interval of 0 fails the < 1 test
        // while 1 passes, and any version of 0 or below is rejected.
        if (version < 1) {
            throw new IllegalStateException("version should be 1");
        }

        if (name.isEmpty()) {
            throw new IllegalStateException("name can not be empty");
        }

        if (policy.isEmpty()) {
            throw new IllegalStateException("policy can be not empty");
        }

        if (executionIntervalInMillis < 1) {
            throw new IllegalStateException("executionIntervalInMillis should be greater than 0");
        }

        if (executionDelayInMillis < 1) {
            throw new IllegalStateException("executionDelayInMillis should be greater than 0");
        }

        // The collection must hold at least one id; the ids inside it are not checked for null.
        if (notifierIds.size() == 0) {
            throw new IllegalStateException("notifierIds should not be empty");
        }

        this.id = id;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.version = version;
        this.policy = policy;
        this.executionIntervalInMillis = executionIntervalInMillis;
        this.executionDelayInMillis = executionDelayInMillis;
        // The collection is stored by reference, so later changes made by the caller show through
        // notifierIds().
        this.notifierIds = notifierIds;
        this.timestamp = timestamp;
    }

    /**
     * Same checks as the constructor above, but without an id; the id stays null until setId
     * assigns one.
     */
    public AlertPolicy(String name, String description, Boolean enabled,
                       Integer version, String policy, Long executionIntervalInMillis,
                       Long executionDelayInMillis, Collection<Long> notifierIds, Long timestamp) {
        Objects.requireNonNull(name, "name can not be null");
        Objects.requireNonNull(version, "version can not be null");
        Objects.requireNonNull(policy, "policy can not be null");
        Objects.requireNonNull(executionIntervalInMillis, "executionIntervalInMillis can not be null");
        Objects.requireNonNull(executionDelayInMillis, "executionDelayInMillis can not be null");
        Objects.requireNonNull(notifierIds, "notifierIds can not be null");

        if (version < 1) {
            throw new IllegalStateException("version should be 1");
        }

        if (name.isEmpty()) {
            throw new IllegalStateException("name can not be empty");
        }

        if (policy.isEmpty()) {
            throw new IllegalStateException("policy can be not empty");
        }

        if (executionIntervalInMillis < 1) {
            throw new IllegalStateException("executionIntervalInMillis should be greater than 0");
        }

        if (executionDelayInMillis < 1) {
            throw new IllegalStateException("executionDelayInMillis should be greater than 0");
        }

        if (notifierIds.size() == 0) {
            throw new IllegalStateException("notifierIds should not be empty");
        }

        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.version = version;
        this.policy = policy;
        this.executionIntervalInMillis = executionIntervalInMillis;
        this.executionDelayInMillis = executionDelayInMillis;
        this.notifierIds = notifierIds;
        this.timestamp = timestamp;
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

    public Boolean enabled() {
        return enabled;
    }

    public Integer version() {
        return version;
    }

    public String policy() {
        return policy;
    }

    public Long executionIntervalInMillis() {
        return executionIntervalInMillis;
    }

    public Long executionDelayInMillis() {
        return executionDelayInMillis;
    }

    public Collection<Long> notifierIds() {
        return notifierIds;
    }

    public Long timestamp() {
        return timestamp;
    }

    /**
     * Lets the id be set after construction, since the id-less constructor leaves it null. No
     * check is done, so null is accepted here.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Takes a primitive boolean, so it can only set true or false, while the field and the
     * constructors also allow null.
     */
    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void timestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Compares all ten fields, including the mutable id, enabled and timestamp. Changing any of
     * these changes equality and hash, so an instance used as a map key should not be modified.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlertPolicy)) return false;
        AlertPolicy alert = (AlertPolicy) o;
        return Objects.equals(id, alert.id) &&
                Objects.equals(name, alert.name) &&
                Objects.equals(description, alert.description) &&
                Objects.equals(enabled, alert.enabled) &&
                Objects.equals(version, alert.version) &&
                Objects.equals(policy, alert.policy) &&
                Objects.equals(executionIntervalInMillis, alert.executionIntervalInMillis) &&
                Objects.equals(executionDelayInMillis, alert.executionDelayInMillis) &&
                Objects.equals(notifierIds, alert.notifierIds) &&
                Objects.equals(timestamp, alert.timestamp);
    }

    /**
     * Hashes the same ten fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, version, enabled, policy, executionIntervalInMillis,
                executionDelayInMillis, notifierIds, timestamp);
    }

    @Override
    public String toString() {
        return "AlertPolicy{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", enabled='" + enabled + '\'' +
                ", version=" + version +
                ", policy='" + policy + '\'' +
                ", executionIntervalInMillis=" + executionIntervalInMillis +
                ", executionDelayInMillis=" + executionDelayInMillis +
                ", notifierIds=" + notifierIds +
                ", timestamp=" + timestamp +
                '}';
    }
}
