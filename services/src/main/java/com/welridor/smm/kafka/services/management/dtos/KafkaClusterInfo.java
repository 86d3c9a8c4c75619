/*
 * Holds a cluster id, its controller and its brokers as BrokerNode values for JSON output.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.Node;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class KafkaClusterInfo {

    @JsonProperty
    private String clusterId;
    @JsonProperty
    private BrokerNode controller;
    @JsonProperty
    private List<BrokerNode> brokerNodes;

    /**
     * No-argument constructor for Jackson.
     */
    private KafkaClusterInfo() {
    }

    /**
     * The list is stored as given, without copying.
     */
    public KafkaClusterInfo(String clusterId, BrokerNode controller, List<BrokerNode> brokerNodes) {
        this.clusterId = clusterId;
        this.controller = controller;
        this.brokerNodes = brokerNodes;
    }

    public static KafkaClusterInfo from(String clusterId, Node controller, Collection<Node> nodes) {
        // Both the controller and the nodes pass through BrokerNode.from. A null or empty
        // controller becomes NO_NODE, and brokers reuse pooled instances where the pool matches;
        // the pool is not refreshed here.
        return new KafkaClusterInfo(clusterId, BrokerNode.from(controller),
                nodes.stream().map(BrokerNode::from).collect(Collectors.toList()));
    }

    public String clusterId() {
        return clusterId;
    }

    public BrokerNode controller() {
        return controller;
    }

    /**
     * Returns the stored list itself as a Collection.
     */
    public Collection<BrokerNode> brokerNodes() {
        return brokerNodes;
    }

    @Override
    public String toString() {
        return "KafkaClusterInfo{clusterId='" + clusterId + "', controller=" + controller + ", brokerNodes=" + brokerNodes + '}';
    }
}
