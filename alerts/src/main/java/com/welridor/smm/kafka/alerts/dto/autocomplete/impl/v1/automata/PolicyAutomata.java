/*
 * Holds a policy automata as a start key, an end key and a transition table that maps each node
 * key to a set of AutomataNode entries. Construction checks all three parts and stores them
 * without copying. Equality and hashing compare the parts through their own equals methods. The
 * table's keys go through a custom key serializer so that they can be written as JSON object
 * names.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Preconditions;
import com.welridor.smm.kafka.alerts.util.AutomataNodeKeyMapSerializer;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyAutomata {
  @JsonProperty
  private AutomataNodeKey startNode;
  @JsonProperty
  private AutomataNodeKey endNode;
  @JsonProperty
  @JsonSerialize(keyUsing = AutomataNodeKeyMapSerializer.class)
  private Map<AutomataNodeKey, Set<AutomataNode>> transitionMap;

  public PolicyAutomata(AutomataNodeKey startNode, AutomataNodeKey endNode,
                        Map<AutomataNodeKey, Set<AutomataNode>> transitionMap) {
    // A null start or end key raises NullPointerException. A null or empty table raises
    // IllegalArgumentException through Guava's checkArgument.
    Objects.requireNonNull(startNode, "startNode can't be null");
    Objects.requireNonNull(endNode, "endNode can't be null");
    Preconditions.checkArgument(transitionMap != null && !transitionMap.isEmpty(), "transitionMap can't be null or empty");
    this.startNode = startNode;
    this.endNode = endNode;
    this.transitionMap = transitionMap;
  }

  public AutomataNodeKey startNode() {
    return startNode;
  }

  public AutomataNodeKey endNode() {
    return endNode;
  }

  /**
   * Returns the stored map itself, so a caller that changes it changes this automata and its hash
   * code.
   */
  public Map<AutomataNodeKey, Set<AutomataNode>> transitionMap() {
    return transitionMap;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PolicyAutomata)) {
      return false;
    }
    PolicyAutomata that = (PolicyAutomata) o;
    return Objects.equals(startNode, that.startNode)
        && Objects.equals(endNode, that.endNode)
        && Objects.equals(transitionMap, that.transitionMap);
  }

  @Override
  public int hashCode() {
    return Objects.hash(startNode, endNode, transitionMap);
  }

  @Override
  public String toString() {
    return "PolicyAutomata{" +
        "startNode=" + startNode +
        ", endNode=" + endNode +
        ", transitionMap=" + transitionMap +
        '}';
  }
}
