/*
 * Pairs an AlertNotificationContext with a marked flag for JSON transfer. Jackson fills the two
 * annotated fields through the private no-arg constructor, and equality compares both fields.
 */
package com.welridor.smm.kafka.notification.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultNotificationContextWrapper {

    @JsonProperty
    private AlertNotificationContext notificationContext;

    /**
     * Boxed, so Jackson leaves it null when the property is absent; the public constructor always
     * sets a value.
     */
    @JsonProperty
    private Boolean marked;

    public DefaultNotificationContextWrapper(AlertNotificationContext notificationContext, boolean marked) {
        this.notificationContext = notificationContext;
        this.marked = marked;
    }

    public AlertNotificationContext getNotificationContext() {
        return notificationContext;
    }

    /**
     * Unboxes marked, so on an object read from JSON without a marked property this throws
     * NullPointerException.
     */
    public boolean isMarked() {
        return marked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DefaultNotificationContextWrapper that = (DefaultNotificationContextWrapper) o;
        return Objects.equals(notificationContext, that.notificationContext) &&
                Objects.equals(marked, that.marked);
    }

    @Override
    public int hashCode() {
        return Objects.hash(notificationContext, marked);
    }

    @Override
    public String toString() {
        return "DefaultNotificationContextWrapper{" +
                "notificationContext=" + notificationContext +
                ", marked=" + marked +
                '}';
    }

    private DefaultNotificationContextWrapper() {
    }

}
