/*
 * Represents one node of an auto-complete automaton as a required key plus an optional collection
 * of values; JSON output goes through the custom AutomataNodeSerializer rather than Jackson's
 * default bean mapping.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.welridor.smm.kafka.alerts.util.AutomataNodeSerializer;

import java.util.Collection;
import java.util.Objects;

/**
 * A node of the auto-complete automata: its key and the values offered there.
 */
@JsonSerialize(using = AutomataNodeSerializer.class)
public final class AutomataNode {
  private AutomataNodeKey key;
  /**
   * Null when only a key is given; stored as passed, not copied, so later changes the caller makes
   * to the collection show up here and in equals.
   */
  private Collection<Object> values;

  public AutomataNode(AutomataNodeKey key) {
    this(key, null);
  }

  public AutomataNode(AutomataNodeKey key, Collection<Object> values) {
    // A null key fails here with a NullPointerException, so key() never returns null.
    Objects.requireNonNull(key, "key can't be null");
    this.key = key;
    this.values = values;
  }

  public AutomataNodeKey key() {
    return key;
  }

  public Collection<Object> values() {
    return values;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AutomataNode)) {
      return false;
    }
    AutomataNode that = (AutomataNode) o;
    return Objects.equals(key, that.key)
        && Objects.equals(values, that.values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, values);
  }

  @Override
  public String toString() {
    return "AutomataNode{" +
        "key=" + key +
        ", values=" + values +
        '}';
  }
}
