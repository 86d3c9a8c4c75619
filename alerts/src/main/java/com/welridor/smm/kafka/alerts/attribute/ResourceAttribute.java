/*
 * Immutable pairing of an attribute template with the value computed for it. Both parts must be
 * non-null, and together they decide equality and the hash code.
 */
package com.welridor.smm.kafka.alerts.attribute;

import java.util.Objects;

/**
 * Resource attribute (for example, consumer group has LogLag) which has both type and attribute value
 */
public class ResourceAttribute {
  private final ResourceAttributeTemplate resourceAttributeTemplate;
  private final ResourceAttributeValue resourceAttributeValue;

  /**
   * Each null check fails fast with a NullPointerException whose message names the argument, so
   * neither accessor ever returns null.
   */
  public ResourceAttribute(ResourceAttributeTemplate resourceAttributeTemplate, ResourceAttributeValue resourceAttributeValue) {
    Objects.requireNonNull(resourceAttributeTemplate, "resourceAttributeTemplate can't be null");
    Objects.requireNonNull(resourceAttributeValue, "resourceAttributeValue can't be null");
    this.resourceAttributeTemplate = resourceAttributeTemplate;
    this.resourceAttributeValue = resourceAttributeValue;
  }

  public ResourceAttributeTemplate resourceAttributeTemplate() {
    return resourceAttributeTemplate;
  }

  public ResourceAttributeValue resourceAttributeValue() {
    return resourceAttributeValue;
  }

  @Override
  public String toString() {
    return "ResourceAttribute{" +
      "resourceAttributeTemplate=" + resourceAttributeTemplate +
      ", resourceAttributeValue=" + resourceAttributeValue +
      '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass comparison means an instance of a subclass never equals a plain
    // ResourceAttribute, even when both fields match.
    if (o == null || getClass() != o.getClass()) return false;
    ResourceAttribute that = (ResourceAttribute) o;
    return Objects.equals(resourceAttributeTemplate, that.resourceAttributeTemplate) &&
      Objects.equals(resourceAttributeValue, that.resourceAttributeValue);
  }

  @Override
  public int hashCode() {
    // Combines both parts, consistent with equals, so equal attributes land in the same hash
    // bucket.
    return Objects.hash(resourceAttributeTemplate, resourceAttributeValue);
  }
}
