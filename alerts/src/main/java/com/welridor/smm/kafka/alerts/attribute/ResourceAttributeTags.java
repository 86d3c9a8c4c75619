/*
 * Wraps a non-null map of tag names to tag values, and delegates equality, hash code and text form
 * to that map.
 */
package com.welridor.smm.kafka.alerts.attribute;

import java.util.Map;
import java.util.Objects;

/**
 * Key value pairs for tags relevant to an attribute.
 */
public class ResourceAttributeTags {
  private Map<String, String> tagsAsMap;

  public ResourceAttributeTags(Map<String, String> tagsAsMap) {
    Objects.requireNonNull(tagsAsMap, "tagsAsMap can't be null");
    // The caller's map is stored by reference, not copied. Later changes to it show through this
    // object and change its hash code.
    this.tagsAsMap = tagsAsMap;
  }

  public Map<String, String> tagsAsMap() {
    return tagsAsMap;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses instanceof, so a subclass instance with an equal map compares equal.
    if (!(o instanceof ResourceAttributeTags)) return false;
    ResourceAttributeTags that = (ResourceAttributeTags) o;
    return Objects.equals(tagsAsMap, that.tagsAsMap);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tagsAsMap);
  }

  @Override
  public String toString() {
    return "ResourceAttributeTags{" +
      "tagsAsMap=" + tagsAsMap +
      '}';
  }
}
