/*
 * Answers broker questions from a BrokerManagementCache without calling the cluster itself. Each
 * lookup reads the cache's current cluster info or log-dir map and filters it by broker id.
 * Closing the service closes the cache.
 */
package com.welridor.smm.kafka.services.management;

import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.management.cache.broker.BrokerManagementCache;
import com.welridor.smm.kafka.services.management.dtos.BrokerLogDirInfos;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.KafkaClusterInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.common.requests.DescribeLogDirsResponse;

/**
 * Brokers of the Kafka cluster, answered from the {@link BrokerManagementCache}.
 */
@Singleton
public class BrokerManagementService implements Service {

    private final BrokerManagementCache cache;

    @Inject
    public BrokerManagementService(BrokerManagementCache cache) {
        this.cache = cache;
    }

    public BrokerManagementCache cache() {
        return cache;
    }

    public KafkaClusterInfo describeCluster() {
        return cache.kafkaClusterInfo();
    }

    public Collection<BrokerNode> allBrokers() {
        return cache.kafkaClusterInfo().brokerNodes();
    }

    /**
     * The broker of the given id, or {@link BrokerNode#NO_NODE} when the cluster has none (it is down).
     */
    public BrokerNode broker(int brokerId) {
        // Linear scan of the cached brokers; the first node with a matching id wins.
        return allBrokers().stream().filter(node -> node.id() == brokerId).findFirst().orElse(BrokerNode.NO_NODE);
    }

    public Collection<BrokerNode> brokers(Collection<Integer> brokerIds) {
        // Keeps the cache's order. Requested ids that the cluster doesn't list are dropped, and an
        // empty id collection yields an empty list.
        return allBrokers().stream().filter(node -> brokerIds.contains(node.id())).collect(Collectors.toList());
    }

    @SuppressWarnings("deprecation")
    public BrokerLogDirInfos describeLogDirs(Collection<Integer> brokerIds) {
        // Only brokers present in both the cache and brokerIds are copied. For example, ids {1, 5}
        // against cached {1, 2} keep just broker 1 before the conversion to DTOs.
        Map<Integer, Map<String, DescribeLogDirsResponse.LogDirInfo>> logDirInfos = new HashMap<>();
        cache.allBrokerIdToLogDirInfo().forEach((brokerId, logDirs) -> {
            if (brokerIds.contains(brokerId)) {
                logDirInfos.put(brokerId, logDirs);
            }
        });
        return BrokerLogDirInfos.from(logDirInfos);
    }

    @Override
    public void close() throws Exception {
        cache.close();
    }
}
