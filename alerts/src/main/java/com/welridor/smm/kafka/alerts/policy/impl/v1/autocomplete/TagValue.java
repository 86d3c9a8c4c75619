package com.welridor.smm.kafka.alerts.policy.impl.v1.autocomplete;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.ResourceType;

import java.util.Objects;

/**
 * The value offered after a tag's "=": the resource type whose names fill it, and the tag that picks them
 * (a resource type, a tag name or null).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagValue {
    @JsonProperty
    private ResourceType resourceType;
    @JsonProperty
    private Object tag;

    public TagValue(ResourceType resourceType, Object tag) {
        this.resourceType = resourceType;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TagValue)) return false;
        TagValue that = (TagValue) o;
        // The resource type is compared by identity and the tag by equals, so two values with null
        // tags are equal.
        return resourceType == that.resourceType &&
            Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal values hash alike.
        return Objects.hash(resourceType, tag);
    }

    @Override
    public String toString() {
        return "TagValue{" +
            "resourceType=" + resourceType +
            ", tag=" + tag +
            '}';
    }
}
