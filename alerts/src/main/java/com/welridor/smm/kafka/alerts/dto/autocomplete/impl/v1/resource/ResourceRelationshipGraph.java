package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Preconditions;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.util.ResourceRelationshipNodeSerializer;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A simple directed DAG where each node in a graph captures metadata about the resource in the particular node
 * and edges of node represent transition from current node to other nodes.
 *
 * e.g.
 * Consider a simple two node graph . Each node is represented as (resourceName, resourceType) and arrow shows the edge direction.
 *
 * (b, kafka) ---> (a_b, kafkaconsumer)
 *
 * Java representation of the same graph is
 *
 * [rootNode: (b, kafka), transitionMap: {(b, kafka): [kafkaconsumer: [(a_b, kafkaconsumer)]]}]
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceRelationshipGraph {
    // start node of the graph
    @JsonProperty
    private ResourceRelationshipNode rootNode;

    // current node to it's transitions
    @JsonProperty
    @JsonSerialize(keyUsing = ResourceRelationshipNodeSerializer.class)
    private Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> transitionMap;

    /**
     * Requires a non-null root and a non-null, non-empty transition map. The map is stored by
     * reference, so later changes by the caller show through in this graph.
     */
    public ResourceRelationshipGraph(ResourceRelationshipNode rootNode, Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> transitionMap) {
        Objects.requireNonNull(rootNode, "rootNode can't be null");
        Preconditions.checkArgument(transitionMap != null && !transitionMap.isEmpty(), "transitionMap can't be null or empty");
        this.rootNode = rootNode;
        this.transitionMap = transitionMap;
    }

    public ResourceRelationshipNode rootNode() {
        return rootNode;
    }

    /**
     * Returns the stored map itself. Changes to it alter this graph's equality and hash code.
     */
    public Map<ResourceRelationshipNode, Map<ResourceType, Set<ResourceRelationshipNode>>> transitionMap() {
        return transitionMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceRelationshipGraph)) return false;
        ResourceRelationshipGraph that = (ResourceRelationshipGraph) o;
        // Two graphs are equal only if their roots and their whole transition maps match. The same
        // root with different edges counts as a different graph.
        return Objects.equals(rootNode, that.rootNode) &&
                Objects.equals(transitionMap, that.transitionMap);
    }

    @Override
    public int hashCode() {
        // The hash is built from the map contents. Changing the map after the graph is put in a
        // hash-based collection leaves it unreachable there.
        return Objects.hash(rootNode, transitionMap);
    }

    @Override
    public String toString() {
        return "ResourceRelationshipGraph{" +
                "rootNode=" + rootNode +
                ", transitionMap=" + transitionMap +
                '}';
    }
}
