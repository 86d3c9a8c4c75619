/*
 * Identifies one node of a policy automata by its state, an optional text value and a set of
 * string tags, and serves as the key type of the automata's transition table. Keys are made
 * directly or through the nested builder, which collects the value and tags first and takes the
 * state only in build.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.annotations.VisibleForTesting;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.util.AutomataNodeKeySerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(using = AutomataNodeKeySerializer.class)
public final class AutomataNodeKey {
  @JsonProperty
  private AutomataState state;
  @JsonProperty
  private String value;
  @JsonProperty
  private Set<String> tags;

  /**
   * Each setter returns the builder so calls can chain, and a null resource type or rule id adds
   * no tag. Example: value("x").ruleId(7).resourceType(null) leaves tags as {"7"}.
   */
  public static class Builder {
    private String value;
    private Set<String> tags = new HashSet<>();

    public Builder value(String value) {
      this.value = value;
      return this;
    }

    public Builder resourceType(ResourceType resourceType) {
      if (resourceType != null) {
        tags.add(resourceType.toString());
      }
      return this;
    }

    public Builder ruleId(Integer ruleId) {
      if (ruleId != null) {
        tags.add(ruleId.toString());
      }
      return this;
    }

    /**
     * The key keeps this builder's own tag set rather than a copy, so tags added after build also
     * appear in the built key.
     */
    public AutomataNodeKey build(AutomataState state) {
      return new AutomataNodeKey(state, value, tags);
    }
  }

  @VisibleForTesting
  public AutomataNodeKey(AutomataState state, String value, Set<String> tags) {
    // Only the state is checked; a null value is allowed and is compared with Objects.equals.
    Objects.requireNonNull(state, "State can't be null");
    this.state = state;
    this.value = value;
    this.tags = tags;
  }

  public AutomataState state() {
    return state;
  }

  public String value() {
    return value;
  }

  public Set<String> tags() {
    return tags;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AutomataNodeKey)) {
      return false;
    }
    AutomataNodeKey that = (AutomataNodeKey) o;
    // Tags take part in equality and hashing, so changing the set after the key is stored in a
    // hash map changes its hash code.
    return state == that.state
        && Objects.equals(value, that.value)
        && Objects.equals(tags, that.tags);
  }

  @Override
  public int hashCode() {
    return Objects.hash(state, value, tags);
  }

  @Override
  public String toString() {
    return "AutomataNodeKey{" +
        "state=" + state +
        ", value='" + value + '\'' +
        ", tags=" + Arrays.toString(new ArrayList<>(tags).toArray()) +
        '}';
  }
}
