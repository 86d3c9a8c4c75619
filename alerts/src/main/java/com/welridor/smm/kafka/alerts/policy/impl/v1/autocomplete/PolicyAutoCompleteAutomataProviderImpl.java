/*
 * Builds the policy autocomplete automaton on request. It simplifies the ATN and vocabulary of the
 * generated AlertPolicyParser, takes the resource type relationship graph for the WITH choices and
 * runs PolicyAutoCompleteAutomataBuilder. The result is returned paired with the resource
 * relationship graph from the same service. Each call rebuilds everything from the grammar and the
 * current state of both services.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.autocomplete;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.dto.autocomplete.PolicyAutoCompleteAutomata;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.PolicyAutoCompleteAutomataImpl;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.PolicyAutomata;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.resource.ResourceRelationshipGraph;
import com.welridor.smm.kafka.alerts.policy.PolicyAutoCompleteAutomataProvider;
import com.welridor.smm.kafka.alerts.policy.impl.v1.AlertPolicyParser;
import com.welridor.smm.kafka.alerts.service.ResourceAttributeService;
import com.welridor.smm.kafka.alerts.service.ResourceRelationshipService;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.atn.ATN;

public class PolicyAutoCompleteAutomataProviderImpl implements PolicyAutoCompleteAutomataProvider {
    private ResourceRelationshipService resourceRelationshipService;
    private PolicyAutomata policyAutoCompleteAutomata;
    private ResourceAttributeService resourceAttributeService;

    @Inject
    public PolicyAutoCompleteAutomataProviderImpl(ResourceRelationshipService resourceRelationshipService,
                                                  ResourceAttributeService resourceAttributeService) {
        this.resourceRelationshipService = resourceRelationshipService;
        this.resourceAttributeService = resourceAttributeService;
    }

    @Override
    public PolicyAutoCompleteAutomata build() {
        ATN atn = AlertPolicyParser._ATN;
        Vocabulary vocabulary = AlertPolicyParser.VOCABULARY;
        SimplifiedATN simplifiedATN = new SimplifiedATNBuilder(atn, vocabulary).build();
        Map<ResourceType, Set<ResourceType>> highLevelEntityRelationshipGraph =
                resourceRelationshipService.getResourceTypeRelationshipGraph();
        // The built automaton is also kept in a field, which is replaced on every call.
        policyAutoCompleteAutomata =
                new PolicyAutoCompleteAutomataBuilder(simplifiedATN, highLevelEntityRelationshipGraph,
                        resourceAttributeService).build();
        // A second graph from the relationship service, separate from the type-level map used for
        // WITH, travels with the automaton in the returned object.
        ResourceRelationshipGraph resourceRelationshipGraph = resourceRelationshipService.getResourceRelationshipGraph();
        return new PolicyAutoCompleteAutomataImpl(policyAutoCompleteAutomata, resourceRelationshipGraph);
    }
}
