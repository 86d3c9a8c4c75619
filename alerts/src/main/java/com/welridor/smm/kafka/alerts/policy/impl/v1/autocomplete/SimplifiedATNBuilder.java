/*
 * Flattens an ANTLR parser ATN into a SimplifiedATN whose nodes are token steps. build walks
 * depth-first from ATN state 0 through buildTransitions. Epsilon moves fold into the node that
 * reached them, and each atom or set transition creates a node and an edge. States reached a
 * second time are recorded as pending links, and build copies edges across them after the walk.
 * The instance maps are never cleared, so one builder serves one build call.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.autocomplete;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.atn.ATNState;
import org.antlr.v4.runtime.atn.AtomTransition;
import org.antlr.v4.runtime.atn.SetTransition;
import org.antlr.v4.runtime.atn.Transition;

public class SimplifiedATNBuilder {
    private ATN atn;
    private Vocabulary vocabulary;
    private Map<SimplifiedATNNode, Set<SimplifiedATNNode>> transitionMap = new HashMap<>();
    /**
     * Maps a node that reached an already expanded ATN state to the nodes that first expanded that
     * state; build resolves these after the walk.
     */
    private Map<SimplifiedATNNode, Set<SimplifiedATNNode>> transitionToBeResolved = new HashMap<>();

    public SimplifiedATNBuilder(Parser parser) {
        atn = parser.getATN();
        vocabulary = parser.getVocabulary();
    }

    public SimplifiedATNBuilder(ATN atn, Vocabulary vocabulary) {
        this.atn = atn;
        this.vocabulary = vocabulary;
    }

    public SimplifiedATN build() {
        ATNState startState = atn.states.get(0);

        // The root carries rule id -1 and null values.
        SimplifiedATNNode startNode = new SimplifiedATNNode(-1);
        // One visited map is shared by the whole walk, so each ATN state is expanded once, by the
        // first node to reach it.
        buildTransitions(startState, startNode, new HashMap<>());

        // Nodes that led back to an already visited state inherit that state's outgoing transitions
        for (Map.Entry<SimplifiedATNNode, Set<SimplifiedATNNode>> entry : transitionToBeResolved.entrySet()) {
            entry.getValue().forEach(
                e -> transitionMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(transitionMap.getOrDefault(e, new HashSet<>()))
            );
        }

        return new SimplifiedATN(startNode, transitionMap);
    }

    private void buildTransitions(ATNState currentState, SimplifiedATNNode currentNode, Map<Integer, SimplifiedATNNode> visitedStatesMap) {
        boolean nodeHasBeenVisited = visitedStatesMap.containsKey(currentState.stateNumber);

        if(nodeHasBeenVisited) {
            SimplifiedATNNode previousNode = visitedStatesMap.get(currentState.stateNumber);
            transitionToBeResolved.computeIfAbsent(currentNode, k -> new HashSet<>()).add(previousNode);
        } else {
            visitedStatesMap.put(currentState.stateNumber, currentNode);
            for (Transition transition : currentState.getTransitions()) {
                // An epsilon move consumes no token, so the target's transitions attach to the
                // current node itself; non-epsilon kinds other than atom and set add nothing.
                if (transition.isEpsilon()) {
                    buildTransitions(transition.target, currentNode, visitedStatesMap);
                } else if (transition instanceof AtomTransition) {
                    AtomTransition atomTransition = (AtomTransition) transition;
                    // Literal token display names carry single quotes, so 'and' becomes and; every
                    // quote in the name is removed.
                    String value = vocabulary.getDisplayName(atomTransition.label).replaceAll("'", "");
                    // The node takes the source state's rule index, and equal rule and values give
                    // an equal node, so repeated steps on the same token in one rule share one map
                    // key.
                    SimplifiedATNNode nextNode = new SimplifiedATNNode(currentState.ruleIndex, Lists.newArrayList(value));

                    transitionMap.computeIfAbsent(currentNode, k -> new HashSet<>()).add(nextNode);
                    buildTransitions(transition.target, nextNode, visitedStatesMap);
                } else if (transition instanceof SetTransition) {
                    SetTransition setTransition = (SetTransition) transition;
                    List<String> values = new ArrayList<>();
                    for (int i : setTransition.set.toList()) {
                        values.add(vocabulary.getDisplayName(i).replaceAll("'", ""));
                    }
                    SimplifiedATNNode nextNode = new SimplifiedATNNode(currentState.ruleIndex, Lists.newArrayList(values));

                    transitionMap.computeIfAbsent(currentNode, k -> new HashSet<>()).add(nextNode);
                    buildTransitions(transition.target, nextNode, visitedStatesMap);
                }
            }
        }
    }
}
