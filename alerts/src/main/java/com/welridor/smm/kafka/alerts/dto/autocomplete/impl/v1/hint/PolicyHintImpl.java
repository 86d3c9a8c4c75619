/*
 * Top-level policy hint that wraps a non-empty collection of per-resource hints. Its equality,
 * hashing and text form depend on that collection alone.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.welridor.smm.kafka.alerts.dto.PolicyHint;

import java.util.Collection;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyHintImpl implements PolicyHint {
  @JsonProperty
  private Collection<ResourceHint> resourceHints;

  public PolicyHintImpl(Collection<ResourceHint> resourceHints) {
    // A null or empty collection raises IllegalArgumentException. The collection is kept as
    // passed, not copied.
    Preconditions.checkArgument(resourceHints != null && !resourceHints.isEmpty(), "resourceHints can't be null or empty");
    this.resourceHints = resourceHints;
  }
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PolicyHintImpl)) {
      return false;
    }
    PolicyHintImpl alertHint = (PolicyHintImpl) o;
    // Comparison uses the collection's own equals, so a list and a set holding the same hints are
    // not equal.
    return
      Objects.equals(resourceHints, alertHint.resourceHints);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceHints);
  }

  @Override
  public String toString() {
    return "PolicyHintImpl{" +
      "resourceHints=" + resourceHints +
      '}';
  }
}
