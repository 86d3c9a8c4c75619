/*
 * Describes the hint for one resource type: a map from tag hints to string values and a collection
 * of condition hints. Tag keys are written through a custom key serializer. Equality covers the
 * type, the tag map and the conditions.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Preconditions;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.util.ResourceTagHintKeySerializer;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceHint {

  @JsonProperty
  private ResourceType resourceType;
  @JsonProperty
  @JsonSerialize(keyUsing = ResourceTagHintKeySerializer.class)
  private Map<ResourceTagHint, String> tags;
  @JsonProperty
  private Collection<ConditionHint> conditions;

  public ResourceHint(ResourceType resourceType, Map<ResourceTagHint, String> tags, Collection<ConditionHint> conditions) {
    // The resource type and tags must be non-null, though the tag map may be empty. Conditions
    // must also be non-empty, or IllegalArgumentException is raised.
    Objects.requireNonNull(resourceType, "resourceType can't be null");
    Objects.requireNonNull(tags, "tags can't be null");
    Preconditions.checkArgument(conditions != null && !conditions.isEmpty(), "conditions can't be null or empty");

    this.resourceType = resourceType;
    this.tags = tags;
    this.conditions = conditions;
  }

  /**
   * Replaces the conditions without the constructor's checks, so null or empty values are accepted
   * here. The new value also changes the results of equals and hashCode.
   */
  public void conditions(Collection<ConditionHint> conditions) {
    this.conditions = conditions;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ResourceHint)) {
      return false;
    }
    ResourceHint that = (ResourceHint) o;
    return resourceType == that.resourceType
        && Objects.equals(tags, that.tags)
        && Objects.equals(conditions, that.conditions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, tags, conditions);
  }

  @Override
  public String toString() {
    return "ResourceHint{" +
        "resourceType=" + resourceType +
        ", tags=" + tags +
        ", conditions=" + conditions +
        '}';
  }
}
