/*
 * Bundles a map from Long keys to DefaultNotificationContextWrapper values together with
 * nextOffset and previousOffset, and Jackson reads and writes it through the annotated fields.
 * Values are stored as given, with no null checks or copies, and equality compares the map's
 * contents and both offsets.
 */
package com.welridor.smm.kafka.notification.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertNotifications {

    /**
     * notifications() returns this stored instance, so callers share it and can change it.
     */
    @JsonProperty
    private Map<Long, DefaultNotificationContextWrapper> notifications;

    @JsonProperty
    private Long nextOffset;

    @JsonProperty
    private Long previousOffset;

    public AlertNotifications(Map<Long, DefaultNotificationContextWrapper> notifications,
                              Long nextOffset, Long previousOffset) {
        this.notifications = notifications;
        this.nextOffset = nextOffset;
        this.previousOffset = previousOffset;
    }

    public Map<Long, DefaultNotificationContextWrapper> notifications() {
        return notifications;
    }

    public Long nextOffset() {
        return nextOffset;
    }

    public Long previousOffset() {
        return previousOffset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertNotifications that = (AlertNotifications) o;
        return Objects.equals(notifications, that.notifications) &&
                Objects.equals(nextOffset, that.nextOffset) &&
                Objects.equals(previousOffset, that.previousOffset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(notifications, nextOffset, previousOffset);
    }

    @Override
    public String toString() {
        return "AlertNotifications{" +
                "notifications=" + notifications +
                ", nextOffset=" + nextOffset +
                ", previousOffset=" + previousOffset +
                '}';
    }

    /**
     * Left for Jackson, which sets the fields directly; the public constructor is the one for code
     * that builds the object.
     */
    private AlertNotifications() {
    }
}
