/*
 * Stores one link between an alert policy and a notifier as a row in the
 * alert_policy_notifier_mapping namespace. The row is identified by a primary key made from both
 * ids together, so each policy and notifier pair is one row. Equality uses the same two ids.
 * Jackson reads and writes the two ids as JSON properties.
 */
package com.welridor.smm.kafka.services.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.storage.PrimaryKey;
import com.welridor.smm.storage.annotation.StorableEntity;
import com.welridor.smm.storage.catalog.AbstractStorable;
import com.welridor.smm.storage.common.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@StorableEntity
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertPolicyNotifierMappingStorable extends AbstractStorable {
    public static final String NAMESPACE = "alert_policy_notifier_mapping";
    /**
     * These names serve as the field names in the primary key and match the Java fields.
     */
    public static final String ALERT_POLICY_ID = "alertPolicyId";
    public static final String NOTIFIER_ID = "notifierId";

    @JsonProperty
    private Long alertPolicyId;
    @JsonProperty
    private Long notifierId;

    /**
     * The public no-arg constructor leaves both ids null, for code such as Jackson that creates
     * the object before filling it.
     */
    public AlertPolicyNotifierMappingStorable() {}

    public AlertPolicyNotifierMappingStorable(Long alertPolicyId, Long notifierId) {
        this.alertPolicyId = alertPolicyId;
        this.notifierId = notifierId;
    }

    @Override
    public String getNameSpace() {
        return NAMESPACE;
    }

    @Override
    public PrimaryKey getPrimaryKey() {
        // Both ids go in as LONG fields; an id that is still null goes in as a null value.
        Map<Schema.Field, Object> fieldsToVal = new HashMap<>();
        fieldsToVal.put(new Schema.Field(ALERT_POLICY_ID, Schema.Type.LONG), alertPolicyId);
        fieldsToVal.put(new Schema.Field(NOTIFIER_ID, Schema.Type.LONG), notifierId);
        return new PrimaryKey(fieldsToVal);
    }

    public Long getAlertPolicyId() {
        return alertPolicyId;
    }

    public Long getNotifierId() {
        return notifierId;
    }

    @Override
    public String toString() {
        return "AlertPolicyNotifierMappingStorable{alertPolicyId=" + alertPolicyId + ", notifierId=" + notifierId + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertPolicyNotifierMappingStorable that = (AlertPolicyNotifierMappingStorable) o;
        return Objects.equals(alertPolicyId, that.alertPolicyId) && Objects.equals(notifierId, that.notifierId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertPolicyId, notifierId);
    }
}
