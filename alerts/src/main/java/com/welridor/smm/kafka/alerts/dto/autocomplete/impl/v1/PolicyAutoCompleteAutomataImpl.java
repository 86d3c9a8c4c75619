/*
 * Version-1 autocomplete payload that pairs a policy automata with a resource relationship graph,
 * exposing both through plain accessors. Jackson writes the two annotated fields and ignores
 * unknown properties on input. Equality and hashing cover exactly those two fields.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.alerts.dto.autocomplete.PolicyAutoCompleteAutomata;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.PolicyAutomata;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.resource.ResourceRelationshipGraph;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyAutoCompleteAutomataImpl implements PolicyAutoCompleteAutomata {
  @JsonProperty
  private PolicyAutomata policyAutomata;
  @JsonProperty
  private ResourceRelationshipGraph resourceRelationshipGraph;

  /**
   * A null automata or graph raises NullPointerException, so an object made through this
   * constructor holds both parts.
   */
  public PolicyAutoCompleteAutomataImpl(PolicyAutomata policyAutomata,
      ResourceRelationshipGraph resourceRelationshipGraph) {
    Objects.requireNonNull(policyAutomata, "policyAutomata can't be null");
    Objects.requireNonNull(resourceRelationshipGraph, "resourceRelationshipGraph can't be null");
    this.policyAutomata = policyAutomata;
    this.resourceRelationshipGraph = resourceRelationshipGraph;
  }

  @Override
  public Integer getVersion() {
    // Fixed at 1 for this class whatever its content; it is not read from any field.
    return 1;
  }

  /**
   * Returns the policy automata field even though the accessor has a different name.
   */
  public PolicyAutomata policyAutoCompleteAutomata() {
    return policyAutomata;
  }

  public ResourceRelationshipGraph resourceRelationshipGraph() {
    return resourceRelationshipGraph;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PolicyAutoCompleteAutomataImpl)) {
      return false;
    }
    PolicyAutoCompleteAutomataImpl that = (PolicyAutoCompleteAutomataImpl) o;
    // Both parts must compare equal, so two payloads with the same automata but different graphs
    // are unequal.
    return Objects.equals(policyAutomata, that.policyAutomata)
        && Objects.equals(resourceRelationshipGraph, that.resourceRelationshipGraph);
  }

  @Override
  public int hashCode() {
    return Objects.hash(policyAutomata, resourceRelationshipGraph);
  }

  @Override
  public String toString() {
    return "PolicyAutoCompleteAutomataImpl{" +
        "policyAutomata=" + policyAutomata +
        ", resourceRelationshipGraph=" + resourceRelationshipGraph +
        '}';
  }
}
