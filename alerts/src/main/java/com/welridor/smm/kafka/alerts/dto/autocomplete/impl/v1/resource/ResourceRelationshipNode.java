package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.ResourceType;

import java.util.Objects;

/**
 * Each node captures metadata about the resource in the per cluster resource graph.
 * It's identified by its resource type, value and tag and is used as a key in maps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceRelationshipNode {
    @JsonProperty
    private ResourceType resourceType;
    // value of resource e.g. topic
    @JsonProperty
    private String value;
    // extra data associated with every node. This is use to track context specific data e.g. tag name in
    // resource tree containing only tag
    @JsonProperty
    private Object tag;

    /**
     * Sets only the value. The resource type and tag stay null, and equals and hashCode compare
     * those nulls like any other value. Such a node never equals a typed node with the same value.
     */
    public ResourceRelationshipNode(String value) {
        Objects.requireNonNull(value, "value can't be null");
        this.value = value;
    }

    public ResourceRelationshipNode(ResourceType resourceType, String value) {
        this(value);
        Objects.requireNonNull(resourceType, "resourceType can't be null");
        this.resourceType = resourceType;
    }

    /**
     * The tag must be non-null here. For a node without a tag, use the two-argument constructor.
     */
    public ResourceRelationshipNode(ResourceType resourceType, String value, Object tag) {
        this(value);
        Objects.requireNonNull(resourceType, "resourceType can't be null");
        Objects.requireNonNull(tag, "tag can't be null");
        this.resourceType = resourceType;
        this.tag = tag;
    }

    public ResourceType resourceType() {
        return resourceType;
    }

    public String value() {
        return value;
    }

    public Object tag() {
        return tag;
    }

    /**
     * The tag is part of equals and hashCode. Changing it on a node already used as a map key or
     * set element makes that entry unreachable.
     */
    public void tag(Object tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceRelationshipNode)) return false;
        ResourceRelationshipNode that = (ResourceRelationshipNode) o;
        return resourceType == that.resourceType &&
                Objects.equals(value, that.value) &&
                Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceType, value, tag);
    }

    @Override
    public String toString() {
        return "ResourceRelationshipNode{" +
                "resourceType=" + resourceType +
                ", value='" + value + '\'' +
                ", tag=" + tag +
                '}';
    }
}
