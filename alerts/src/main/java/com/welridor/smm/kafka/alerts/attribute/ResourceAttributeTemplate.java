/*
 * Describes one attribute a resource can have: its name, description, resource type, resource tag
 * list, tag names, value type and an optional set of allowed values. Every field feeds equals and
 * hashCode, so templates can serve as hash map keys in the registries. The collections are held by
 * reference, so they must not change while a template is such a key, or lookups stop finding it.
 */
package com.welridor.smm.kafka.alerts.attribute;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.util.type.Type;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Template comprising of metadata around an attribute.
 */
public class ResourceAttributeTemplate {
  private final String name;
  private final String description;
  private final ResourceType resourceType;
  private final List<ResourceTag> resourceTags;
  private final Set<String> tags;
  private final Type valueType;
  /**
   * Not final, and left null when the six-argument constructor is used. Null means no
   * allowed-value set was given.
   */
  private Set<Object> values;

  public ResourceAttributeTemplate(String name, String description, ResourceType resourceType, List<ResourceTag> resourceTags, Set<String> tags, Type valueType) {
    this.name = name;
    this.description = description;
    this.resourceType = resourceType;
    this.resourceTags = resourceTags;
    this.tags = tags;
    this.valueType = valueType;
  }

  /**
   * Delegates the shared fields to the six-argument constructor, then adds the allowed values.
   */
  public ResourceAttributeTemplate(String name, String description, ResourceType resourceType, List<ResourceTag> resourceTags, Set<String> tags, Type valueType, Set<Object> values) {
    this(name, description, resourceType, resourceTags, tags, valueType);
    this.values = values;
  }

  public String name() {
    return name;
  }

  public String description() {
    return description;
  }

  public ResourceType resourceType() {
    return resourceType;
  }

  public List<ResourceTag> resourceTags() {
    return resourceTags;
  }

  public Set<String> tags() {
    return tags;
  }

  public Type valueType() {
    return valueType;
  }

  public Set<Object> values() {
    return values;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ResourceAttributeTemplate)) return false;
    ResourceAttributeTemplate that = (ResourceAttributeTemplate) o;
    // resourceType and valueType are compared with == (by reference, not equals). The other
    // fields, including a null values set, go through Objects.equals.
    return Objects.equals(name, that.name) &&
      Objects.equals(description, that.description) &&
      resourceType == that.resourceType &&
      Objects.equals(resourceTags, that.resourceTags) &&
      Objects.equals(tags, that.tags) &&
      valueType == that.valueType &&
      Objects.equals(values, that.values);
  }

  @Override
  public int hashCode() {
    // Objects.hash accepts null members, so a template without values still hashes, just like one
    // with values.
    return Objects.hash(name, description, resourceType, resourceTags, tags, valueType, values);
  }

  @Override
  public String toString() {
    return "ResourceAttributeTemplate{" +
      "name='" + name + '\'' +
      ", description='" + description + '\'' +
      ", resourceType=" + resourceType +
      ", resourceTags=" + resourceTags +
      ", tags=" + tags +
      ", valueType=" + valueType +
      ", values=" + values +
      '}';
  }
}
