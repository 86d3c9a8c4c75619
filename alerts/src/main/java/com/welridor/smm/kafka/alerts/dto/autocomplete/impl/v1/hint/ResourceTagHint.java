/*
 * Copies the resource type, name and required flag of a resource tag into a value object that is
 * usable as a map key. Instances come only from the factory, and no field is reassigned after
 * construction.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;

import java.util.Objects;

public final class ResourceTagHint {
  private ResourceType resourceType;
  private String name;
  private boolean isRequired;

  private ResourceTagHint(ResourceType resourceType, String name, boolean isRequired) {
    this.resourceType = resourceType;
    this.name = name;
    this.isRequired = isRequired;
  }

  /**
   * Reads the three values at call time; a null tag raises NullPointerException.
   */
  public static ResourceTagHint from(ResourceTag resourceTag) {
    return new ResourceTagHint(resourceTag.resourceType(), resourceTag.name(), resourceTag.isRequired());
  }

  public ResourceType resourceType() {
    return resourceType;
  }

  public String name() {
    return name;
  }

  public boolean isRequired() {
    return isRequired;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ResourceTagHint)) {
      return false;
    }
    ResourceTagHint that = (ResourceTagHint) o;
    // All three fields count, so two hints named env that differ only in isRequired are distinct
    // keys.
    return isRequired == that.isRequired
        && resourceType == that.resourceType
        && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, isRequired);
  }

  @Override
  public String toString() {
    return "ResourceTagHint{" +
        "resourceType=" + resourceType +
        ", name='" + name + '\'' +
        ", isRequired=" + isRequired +
        '}';
  }
}
