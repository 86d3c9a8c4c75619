/*
 * A named tag that can be tied to a resource type and to a parent tag, forming a chain up to a tag
 * without a parent. It also carries a required flag. Its fields are mapped for Jackson JSON
 * binding.
 */
package com.welridor.smm.kafka.alerts.attribute;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.ResourceType;

import java.util.Objects;

/**
 * Unknown JSON properties are skipped during deserialization instead of failing it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceTag {
  @JsonProperty
  private ResourceType resourceType;
  @JsonProperty
  private String name;
  @JsonProperty
  private ResourceTag parent;
  /**
   * Stays false unless the four-argument constructor sets it.
   */
  @JsonProperty
  private boolean isRequired = false;

  /**
   * Yields a tag with no resource type and no parent, as used for ROOT_TAG.
   */
  public ResourceTag(String name) {
    this(null, name, null);
  }

  public ResourceTag(ResourceType resourceType, String name, ResourceTag parent) {
    this.resourceType = resourceType;
    this.name = name;
    this.parent = parent;
  }

  public ResourceTag(ResourceType resourceType, String name, ResourceTag parent, boolean isRequired) {
    this.resourceType = resourceType;
    this.name = name;
    this.parent = parent;
    this.isRequired = isRequired;
  }

  public ResourceType resourceType() {
    return resourceType;
  }

  public String name() {
    return name;
  }

  public ResourceTag parent() {
    return parent;
  }

  public boolean isRequired() {
    return isRequired;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ResourceTag)) return false;
    ResourceTag that = (ResourceTag) o;
    // Compares the parent with Objects.equals, which recurses up the whole parent chain. Two tags
    // are equal only if their entire ancestry matches.
    return isRequired() == that.isRequired() &&
      resourceType == that.resourceType &&
      Objects.equals(name, that.name) &&
      Objects.equals(parent, that.parent);
  }

  @Override
  public int hashCode() {
    // Hashing the parent likewise walks the full parent chain, so deep chains cost proportionally
    // more.
    return Objects.hash(resourceType, name, parent, isRequired());
  }

  @Override
  public String toString() {
    return "ResourceTag{" +
      "resourceType=" + resourceType +
      ", name='" + name + '\'' +
      ", parent=" + parent +
      ", isRequired=" + isRequired +
      '}';
  }
}
