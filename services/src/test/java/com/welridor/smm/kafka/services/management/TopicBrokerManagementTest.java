/*
 * Runs against a two-broker cluster from the extension. The test creates "orders" (two partitions,
 * two replicas, compacted) and "audit" (one partition, one replica). It then checks cluster and
 * broker lookups, topic and partition descriptions, and NotFoundException for a missing topic. It
 * computes topic summaries for "orders" and for a hand-built skewed TopicInfo, reads log dirs of
 * the broker leading "audit", and filters topic names through an authorizer lambda.
 */
package com.welridor.smm.kafka.services.management;

import com.welridor.smm.kafka.common.errors.NotFoundException;
import com.welridor.smm.kafka.services.extension.KafkaAdminServiceTest;
import com.welridor.smm.kafka.services.management.dtos.BrokerLogDirInfos;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.KafkaClusterInfo;
import com.welridor.smm.kafka.services.management.dtos.NewTopic;
import com.welridor.smm.kafka.services.management.dtos.NewTopics;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartition;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicSummary;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.SecurityContext;

import org.junit.jupiter.api.TestTemplate;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@KafkaAdminServiceTest(numBrokerNodes = 2)
class TopicBrokerManagementTest {

    @TestTemplate
    void topicsAndBrokersOfTheCluster(TopicManagementService topics, BrokerManagementService brokers) {
        // With replication factor 2 over two brokers, each partition of "orders" has a replica on
        // both brokers.
        topics.createTopics(new NewTopics(List.of(new NewTopic("orders", 2, (short) 2, Map.of("cleanup.policy", "compact")),
                new NewTopic("audit", 1, (short) 1, null))));

        KafkaClusterInfo cluster = brokers.describeCluster();
        assertNotNull(cluster.clusterId());
        assertEquals(2, brokers.allBrokers().size());
        BrokerNode broker = brokers.broker(cluster.controller().id());
        assertEquals(cluster.controller(), broker);
        // An unknown id yields the NO_NODE constant and does not throw.
        assertEquals(BrokerNode.NO_NODE, brokers.broker(99));

        // containsAll, so any other topic names on the cluster do not fail the check.
        assertTrue(topics.allTopicNames().containsAll(Set.of("orders", "audit")));
        TopicInfo orders = topics.topicInfo("orders");
        assertEquals(2, orders.partitions().size());
        for (TopicPartitionInfo partition : topics.topicPartitions("orders")) {
            assertEquals(2, partition.replicas().size());
            // Each in-sync replica must be one of the cluster's known brokers.
            assertTrue(brokers.allBrokers().containsAll(partition.isr()));
        }
        assertThrows(NotFoundException.class, () -> topics.topicInfo("missing"));
        assertThrows(NotFoundException.class, () -> topics.topicPartitions("missing"));
        // With false, missing names are skipped, leaving just "audit"; with true, one missing name
        // fails the whole call.
        assertEquals(1, topics.topicInfos(List.of("audit", "missing"), false).size());
        assertThrows(NotFoundException.class, () -> topics.topicInfos(List.of("audit", "missing"), true));

        TopicSummary summary = topics.getTopicSummary(orders);
        assertEquals(2, summary.getNumOfReplicas());
        assertEquals(2, summary.getNumOfPartitions());
        assertEquals(2, summary.getNumOfBrokersForTopic());
        // Right after creation, both partitions are led by their first replica and none is
        // under-replicated.
        assertEquals(100f, summary.getPreferredReplicasPercent());
        assertEquals(0f, summary.getUnderReplicatedPercent());
        assertFalse(summary.isInternal());

        // one partition led by a replica other than the first, one with a replica out of sync
        BrokerNode b1 = new BrokerNode(1, "h1", 9092, null);
        BrokerNode b2 = new BrokerNode(2, "h2", 9092, null);
        // Partition 0 is led by b2 while its first replica is b1, and partition 1 has one of its
        // two replicas in sync. That is one partition of two in each case, so 50% for both
        // figures.
        TopicSummary skewed = topics.getTopicSummary(new TopicInfo("skewed", false, List.of(
                new TopicPartitionInfo(0, b2, List.of(b1, b2), List.of(b1, b2)),
                new TopicPartitionInfo(1, b1, List.of(b1, b2), List.of(b1)))));
        assertEquals(50f, skewed.getPreferredReplicasPercent());
        assertEquals(50f, skewed.getUnderReplicatedPercent());

        // The only partition of "audit" has one replica, so its leader is the broker holding its
        // log.
        int auditBroker = topics.topicInfo("audit").partitions().get(0).leader().id();
        brokers.cache().load();
        // Only the requested broker id appears as a key, and one of its log dirs must hold the
        // replica of audit-0.
        BrokerLogDirInfos logDirs = brokers.describeLogDirs(Set.of(auditBroker));
        assertEquals(Set.of(auditBroker), logDirs.entries().keySet());
        assertTrue(logDirs.entries().get(auditBroker).values().stream()
                .anyMatch(dir -> dir.replicaInfos().containsKey(new TopicPartition("audit", 0))));

        SecurityContext user = Mockito.mock(SecurityContext.class);
        // The lambda allows only the name "audit", so every other topic is dropped, whatever the
        // context.
        assertEquals(Set.of("audit"), topics.allAuthorizedTopicNames(user, (ctx, type, name, permission) -> name.equals("audit")));
    }
}
