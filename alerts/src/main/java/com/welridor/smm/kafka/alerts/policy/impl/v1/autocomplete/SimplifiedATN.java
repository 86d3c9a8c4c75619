/*
 * Pairs a start node with an adjacency map from each node to the nodes one token step away, as
 * produced by SimplifiedATNBuilder.build. Equality, hashing and the string form cover both parts,
 * so two graphs with equal start nodes and equal maps compare equal.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.autocomplete;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SimplifiedATN {
    private SimplifiedATNNode startNode;
    /**
     * Keys and set members compare by SimplifiedATNNode value equality, and a node with no
     * outgoing token step may have no key at all.
     */
    private Map<SimplifiedATNNode, Set<SimplifiedATNNode>> transitionMap;

    public SimplifiedATN(SimplifiedATNNode startNode, Map<SimplifiedATNNode, Set<SimplifiedATNNode>> transitionMap) {
        this.startNode = startNode;
        this.transitionMap = transitionMap;
    }

    public SimplifiedATNNode startNode() {
        return startNode;
    }

    public Map<SimplifiedATNNode, Set<SimplifiedATNNode>> transitionMap() {
        return transitionMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimplifiedATN)) return false;
        SimplifiedATN that = (SimplifiedATN) o;
        return Objects.equals(startNode, that.startNode) &&
            Objects.equals(transitionMap, that.transitionMap);
    }

    @Override
    public int hashCode() {

        return Objects.hash(startNode, transitionMap);
    }

    @Override
    public String toString() {
        return "SimplifiedATN{" +
            "startNode=" + startNode +
            ", transitionMap=" + transitionMap +
            '}';
    }
}
