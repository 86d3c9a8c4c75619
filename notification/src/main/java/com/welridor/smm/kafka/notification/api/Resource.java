/*
 * Names a resource by its type and name and maps to JSON with unknown properties ignored; the
 * private no-argument constructor serves Jackson, while the public one rejects a null type or
 * name.
 */
package com.welridor.smm.kafka.notification.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.ResourceType;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {

    @JsonProperty
    private ResourceType type;

    @JsonProperty
    private String name;

    private Resource() {
    }

    public Resource(ResourceType type, String name) {
        Objects.requireNonNull(type, "type can not be null");
        Objects.requireNonNull(name, "name can not be null");
        this.type = type;
        this.name = name;
    }

    public ResourceType type() {
        return type;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        // Only the name is printed, so resources of different types with the same name look alike
        // here, even though equals tells them apart.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Resource that = (Resource) o;
        return type == that.type && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }
}
