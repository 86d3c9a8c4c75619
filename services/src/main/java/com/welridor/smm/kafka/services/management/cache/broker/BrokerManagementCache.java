/*
 * Reads broker-level state from a Kafka cluster through an AdminClient: the cluster description,
 * each broker's log directories and each broker's configs. Subclasses decide when to load and how
 * to hold the results, and call the protected fetch methods to do it. Both log-directory and
 * config fetches take a collection of broker nodes, which a caller can take from the cluster info
 * that fetchDescribeCluster returns. close closes the admin client when one was given.
 */
package com.welridor.smm.kafka.services.management.cache.broker;

import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.KafkaClusterInfo;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfig;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfigEntry;
import com.welridor.smm.kafka.services.management.helper.AdminClientHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.requests.DescribeLogDirsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BrokerManagementCache implements AutoCloseable {

    protected static final Logger LOG = LoggerFactory.getLogger(BrokerManagementCache.class);

    protected final AdminClient adminClient;
    protected final AdminClientHelper helper;

    public BrokerManagementCache(AdminClient adminClient, AdminClientHelper helper) {
        this.adminClient = adminClient;
        this.helper = helper;
    }

    @Override
    public void close() throws Exception {
        if (adminClient != null) {
            adminClient.close();
            LOG.info("Admin client closed successfully for [{}]", this);
        }
    }
    
    public abstract KafkaClusterInfo kafkaClusterInfo();

    public abstract Map<Integer, Map<String, DescribeLogDirsResponse.LogDirInfo>> allBrokerIdToLogDirInfo();
    
    public abstract Map<Integer, KafkaResourceConfig> brokerConfigs();

    public abstract void load();
    
    protected KafkaClusterInfo fetchDescribeCluster() {
        DescribeClusterResult describeClusterResult = adminClient.describeCluster();

        // The three futures come from the same describeCluster call and are resolved one after
        // another through the helper.
        String clusterId = helper.resultFromFuture(describeClusterResult.clusterId());
        Node controllerNode = helper.resultFromFuture(describeClusterResult.controller());
        Collection<Node> clusterNodes = helper.resultFromFuture(describeClusterResult.nodes());

        // Updates the BrokerNode pool with the current nodes and controller before the cluster
        // info is built from the same values.
        BrokerNode.refreshPool(clusterNodes, controllerNode);

        return KafkaClusterInfo.from(clusterId, controllerNode, clusterNodes);
    }

    /**
     * Sends a single describeLogDirs request for all given broker ids, and returns the result
     * keyed by broker id and then by log directory path.
     */
    protected Map<Integer, Map<String, DescribeLogDirsResponse.LogDirInfo>> fetchAllBrokersIdToDescribeLogDirs(Collection<BrokerNode> brokerNodes) {
        List<Integer> brokerIds = new ArrayList<>();
        for (BrokerNode brokerNode : brokerNodes) {
            brokerIds.add(brokerNode.id());
        }

        return helper.resultFromFuture(adminClient.describeLogDirs(brokerIds).all());
    }

    protected Map<Integer, KafkaResourceConfig> fetchBrokerConfigs(Collection<BrokerNode> brokerNodes) {
        // With no brokers it returns an empty, modifiable map without contacting the cluster.
        if (brokerNodes == null || brokerNodes.isEmpty()) {
            return new HashMap<>();
        }

        Map<Integer, KafkaResourceConfig> brokerConfigsMap = new HashMap<>();

        Set<ConfigResource> brokerResources = new HashSet<>();
        for (BrokerNode brokerNode : brokerNodes) {
            // Broker config resources are named by the decimal broker id, so broker 3 becomes "3";
            // the set drops repeated ids.
            brokerResources.add(new ConfigResource(ConfigResource.Type.BROKER, Integer.toString(brokerNode.id())));
        }

        Map<ConfigResource, Config> resourceConfig = getResourceConfig(brokerResources);

        for (KafkaResourceConfig kafkaResourceConfig : toKafkaResourceConfigs(resourceConfig)) {
            // The resource name is parsed back to an Integer, so "3" is stored under key 3 and
            // matches the broker id.
            brokerConfigsMap.put(Integer.valueOf(kafkaResourceConfig.name()), kafkaResourceConfig);
        }

        return Collections.unmodifiableMap(brokerConfigsMap);
    }

    private Map<ConfigResource, Config> getResourceConfig(Set<ConfigResource> configResources) {
        return helper.resultFromFuture(adminClient.describeConfigs(configResources).all());
    }

    /**
     * Turns each described Config into a KafkaResourceConfig with the resource's type and name,
     * and with every entry converted by KafkaResourceConfigEntry.from; the list follows the map's
     * iteration order.
     */
    private Collection<KafkaResourceConfig> toKafkaResourceConfigs(Map<ConfigResource, Config> configs) {
        List<KafkaResourceConfig> kafkaResourceConfigs = new ArrayList<>();
        configs.forEach((configResource, config) -> {
            List<KafkaResourceConfigEntry> resourceConfigEntries =
                    config.entries().stream().map(KafkaResourceConfigEntry::from).collect(Collectors.toList());
            kafkaResourceConfigs.add(new KafkaResourceConfig(configResource.type(), configResource.name(), resourceConfigEntries));
        });

        return Collections.unmodifiableList(kafkaResourceConfigs);
    }
}
