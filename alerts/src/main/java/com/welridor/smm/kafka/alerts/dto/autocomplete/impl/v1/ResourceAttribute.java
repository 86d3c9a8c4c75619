/*
 * Describes a named resource attribute for Jackson JSON, with its description, value type and an
 * optional set of allowed values. Unknown JSON properties are ignored on read, and the name
 * doubles as the id.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.alerts.util.type.Type;

import java.util.Objects;
import java.util.Set;

/**
 * An attribute of a resource as the auto-complete automata and the policy hints show it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceAttribute {
  @JsonProperty
  private String name;
  @JsonProperty
  private String description;
  @JsonProperty
  private Type valueType;
  /**
   * Null when built through the three-argument constructor; equality treats a null set and an
   * empty set as different.
   */
  @JsonProperty
  private Set<Object> values;

  public ResourceAttribute(String name, String description, Type valueType) {
    this(name, description, valueType, null);
  }

  public ResourceAttribute(String name, String description, Type valueType, Set<Object> values) {
    // Only name is checked; description, valueType and values may all be null.
    Objects.requireNonNull(name, "name can't be null");
    this.name = name;
    this.description = description;
    this.valueType = valueType;
    this.values = values;
  }

  public String id() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Using instanceof lets a subclass compare equal to a ResourceAttribute with the same fields.
    if (!(o instanceof ResourceAttribute)) {
      return false;
    }
    ResourceAttribute that = (ResourceAttribute) o;
    return Objects.equals(name, that.name)
        && Objects.equals(description, that.description)
        && valueType == that.valueType
        && Objects.equals(values, that.values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, description, valueType, values);
  }

  @Override
  public String toString() {
    return "ResourceAttribute{" +
        "name='" + name + '\'' +
        ", description='" + description + '\'' +
        ", valueType=" + valueType +
        ", values=" + values +
        '}';
  }
}
