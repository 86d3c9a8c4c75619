/*
 * Carries one alert's notification data: payload, headers, alert policy id and name, target
 * notifier instance ids, root and resolved resources, a RAISED or CLEARED state and two
 * timestamps. The public constructor creates a fresh notification with a random UUID id, state
 * RAISED and both timestamps equal. from copies an existing one with new headers, and Jackson
 * fills the annotated fields through the private no-arg constructor. State and both timestamps
 * stay mutable through setters, and equals and hashCode cover every field, so those changes alter
 * equality.
 */
package com.welridor.smm.kafka.notification.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Unknown JSON properties are skipped on read, so documents with extra fields still deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertNotificationContext {

    public enum State {RAISED, CLEARED}

    @JsonProperty
    private String id;

    @JsonProperty
    private String payload;

    @JsonProperty
    private Map<String, Object> headers;

    /**
     * NotifierWithRateLimiter keys its pending queue by this value, so two contexts with the same
     * policy id collapse into one while they wait.
     */
    @JsonProperty
    private Long alertPolicyId;

    @JsonProperty
    private String alertName;

    @JsonProperty
    private Collection<Long> notifierInstanceIds;

    @JsonProperty
    private Resource rootResource;

    @JsonProperty
    private Collection<Resource> resolvedResources;

    @JsonProperty
    private State state;

    @JsonProperty
    private Long createTimestamp;

    @JsonProperty
    private Long updateTimestamp;

    /**
     * Used only by Jackson, which sets the fields directly; none of the constructor's null or
     * emptiness checks apply to deserialized objects.
     */
    private AlertNotificationContext() {
    }

    /**
     * Example: createTimestamp 1000 yields createTimestamp 1000, updateTimestamp 1000, state
     * RAISED and a new UUID string as id.
     */
    public AlertNotificationContext(String payload, Map<String, Object> headers, Long alertPolicyId, String alertName,
                                    Collection<Long> notifierInstanceIds, Resource rootResource, Collection<Resource> resolvedResources,
                                    long createTimestamp) {

        this(UUID.randomUUID().toString(), payload, headers, alertPolicyId, alertName, notifierInstanceIds, rootResource,
                resolvedResources, createTimestamp, createTimestamp, State.RAISED);

    }

    /**
     * The eight reference arguments are checked for null and both collections must be non-empty.
     * The timestamps and state are not checked, so from can carry nulls left by the setters or by
     * deserialization.
     */
    private AlertNotificationContext(String id, String payload, Map<String, Object> headers, Long alertPolicyId,
                                     String alertName, Collection<Long> notifierInstanceIds, Resource rootResource,
                                     Collection<Resource> resolvedResources,
                                     Long createTimestamp,
                                     Long updateTimestamp,
                                     State state) {

        Objects.requireNonNull(id, "id can not be null");
        Objects.requireNonNull(payload, "payload can not be null");
        Objects.requireNonNull(headers, "headers can not be null");
        Objects.requireNonNull(alertPolicyId, "alertPolicyId can not be null");
        Objects.requireNonNull(alertName, "alertName can not be null");
        Objects.requireNonNull(notifierInstanceIds, "notifierInstanceIds can not be null");
        Objects.requireNonNull(rootResource, "rootResource can not be null");
        Objects.requireNonNull(resolvedResources, "resolvedResources can not be null");
        // These run after the null checks, so an empty collection gives IllegalArgumentException
        // and a null one gives NullPointerException.
        Preconditions.checkArgument(!notifierInstanceIds.isEmpty(), "notifierInstanceIds can not be empty");
        Preconditions.checkArgument(!resolvedResources.isEmpty(), "resolvedResources can not be empty");

        this.id = id;
        this.payload = payload;
        // Stored as given, not copied, so the caller's map and collections stay shared with this
        // object.
        this.headers = headers;
        this.alertPolicyId = alertPolicyId;
        this.alertName = alertName;
        this.notifierInstanceIds = notifierInstanceIds;
        this.rootResource = rootResource;
        this.resolvedResources = resolvedResources;
        this.createTimestamp = createTimestamp;
        this.updateTimestamp = updateTimestamp;
        this.state = state;
    }

    /**
     * Keeps the id, so the copy is the same notification with only its headers swapped;
     * collections and resources are passed by reference, not copied. The new headers go through
     * the null check, so null headers throw.
     */
    public static AlertNotificationContext from(AlertNotificationContext notificationContext, Map<String, Object> headers) {
        return new AlertNotificationContext(notificationContext.id(), notificationContext.payload(), headers, notificationContext.alertPolicyId(),
                notificationContext.alertName(), notificationContext.notifierInstanceIds(), notificationContext.rootResource(),
                notificationContext.resolvedResources(), notificationContext.createTimestamp(), notificationContext.updateTimestamp(), notificationContext.state());
    }

    public String id() {
        return id;
    }

    public String payload() {
        return payload;
    }

    /**
     * Returns a read-only view: writes through it throw UnsupportedOperationException, but later
     * changes to the underlying map still show through. The other collection getters return the
     * stored objects directly.
     */
    public Map<String, Object> headers() {
        return Collections.unmodifiableMap(headers);
    }

    public Collection<Long> notifierInstanceIds() {
        return notifierInstanceIds;
    }

    public Resource rootResource() {
        return rootResource;
    }

    public Collection<Resource> resolvedResources() {
        return resolvedResources;
    }

    public Long createTimestamp() {
        return createTimestamp;
    }

    public Long updateTimestamp() {
        return updateTimestamp;
    }

    public Long alertPolicyId() {
        return alertPolicyId;
    }

    public String alertName() {
        return alertName;
    }

    public State state() {
        return state;
    }

    /**
     * Changing state, or either timestamp below, changes hashCode, so an instance must not be
     * mutated while it sits in a hash-based set or serves as a map key.
     */
    public void setState(State state) {
        this.state = state;
    }

    public void setUpdateTimestamp(Long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public void setCreateTimestamp(Long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    @Override
    public String toString() {
        return "AlertNotificationContext{" +
                "id='" + id + '\'' +
                ", payload='" + payload + '\'' +
                ", headers=" + headers +
                ", alertPolicyId=" + alertPolicyId +
                ", alertName='" + alertName + '\'' +
                ", notifierInstanceIds=" + notifierInstanceIds +
                ", rootResource=" + rootResource +
                ", resolvedResources=" + resolvedResources +
                ", state=" + state +
                ", createTimestamp=" + createTimestamp +
                ", updateTimestamp=" + updateTimestamp +
                '}';
    }

    /**
     * Compares all eleven fields, including id; two contexts built from the same data by the
     * public constructor differ because each gets its own random id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertNotificationContext that = (AlertNotificationContext) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(payload, that.payload) &&
                Objects.equals(headers, that.headers) &&
                Objects.equals(alertPolicyId, that.alertPolicyId) &&
                Objects.equals(alertName, that.alertName) &&
                Objects.equals(notifierInstanceIds, that.notifierInstanceIds) &&
                Objects.equals(rootResource, that.rootResource) &&
                Objects.equals(resolvedResources, that.resolvedResources) &&
                state == that.state &&
                Objects.equals(createTimestamp, that.createTimestamp) &&
                Objects.equals(updateTimestamp, that.updateTimestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id,
                payload,
                headers,
                alertPolicyId,
                alertName,
                notifierInstanceIds,
                rootResource,
                resolvedResources,
                state,
                createTimestamp,
                updateTimestamp);
    }
}
