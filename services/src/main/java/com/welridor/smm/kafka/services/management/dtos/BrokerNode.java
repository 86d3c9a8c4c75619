/*
 * Represents a Kafka broker as a JSON-ready value. A static pool holds the nodes from the last
 * refresh, so repeated conversions of the same broker return one shared instance. refreshPool
 * swaps in a new pool and from consults it, so from reuses an instance only after refreshPool has
 * run with that broker.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.Node;

/**
 * A Kafka broker. The nodes of the last describe-cluster are kept in a pool, so that {@link #from(Node)} answers with them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class BrokerNode {

    /**
     * Sentinel for an absent or empty Kafka node: id and port are -1, host is empty and rack is
     * null.
     */
    public static final BrokerNode NO_NODE = new BrokerNode(-1, "", -1, null);

    /**
     * Volatile and only ever replaced whole by an unmodifiable map, so readers see either the old
     * pool or the new one.
     */
    private static volatile Map<Integer, BrokerNode> pool = Collections.emptyMap();

    @JsonProperty
    private int id;
    @JsonProperty
    private String host;
    @JsonProperty
    private int port;
    @JsonProperty
    private String rack;

    private BrokerNode() {
    }

    public BrokerNode(int id, String host, int port, String rack) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.rack = rack;
    }

    public static BrokerNode from(Node node) {
        if (node == null || node.isEmpty()) {
            return NO_NODE;
        }
        BrokerNode pooled = pool.get(node.id());
        // A pooled node is reused only when its host and port still match. Otherwise a fresh node
        // is built, e.g. for a broker that moved ports.
        if (pooled != null && pooled.host.equals(node.host()) && pooled.port == node.port()) {
            return pooled;
        }
        return new BrokerNode(node.id(), node.host(), node.port(), node.rack());
    }

    public static void refreshPool(Collection<Node> nodes, Node controller) {
        Map<Integer, BrokerNode> newPool = new HashMap<>();
        for (Node node : nodes) {
            newPool.put(node.id(), new BrokerNode(node.id(), node.host(), node.port(), node.rack()));
        }
        if (controller != null && !controller.isEmpty()) {
            // The controller is added only if the node list lacks its id, so the list's entry
            // wins.
            newPool.putIfAbsent(controller.id(), new BrokerNode(controller.id(), controller.host(), controller.port(), controller.rack()));
        }
        pool = Collections.unmodifiableMap(newPool);
    }

    public int id() {
        return id;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String rack() {
        return rack;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BrokerNode that = (BrokerNode) o;
        // Equality covers all four fields, rack included.
        return id == that.id && port == that.port && Objects.equals(host, that.host) && Objects.equals(rack, that.rack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, host, port, rack);
    }

    @Override
    public String toString() {
        return "BrokerNode{id=" + id + ", host='" + host + "', port=" + port + ", rack='" + rack + "'}";
    }
}
