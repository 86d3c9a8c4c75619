/*
 * Creates a Kafka topic once if it is absent, choosing its replication factor from the cluster
 * size. Each call opens its own AdminClient, lists the topic names, describes the cluster and
 * requests the topic, then closes the client in finally, including on the early return when the
 * topic already exists.
 */
package com.welridor.smm.kafka.monitoring.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for topic creation. It contains utility methods on how to create topics with default partition and replication factor.
 */
public final class TopicUtils {
    private static final Logger LOG = LoggerFactory.getLogger(TopicUtils.class);

    private TopicUtils(){
    }

    /**
     * Synchronized on the class, so concurrent calls in one JVM run one at a time and the
     * list-then-create check is not interleaved between them.
     */
    public static synchronized void createTopicIfNeeded(Map<String, Object> clientProperties, String topicName)  {
        AdminClient adminClient = AdminClient.create(clientProperties);
        short replicationFactor = 1;
        try {
            // Both admin queries wait at most 5000 ms; a timeout surfaces as an
            // ExecutionException, which is logged and leaves the topic uncreated.
            Set<String> allTopicNames = adminClient.listTopics(new ListTopicsOptions().timeoutMs(5000)).names().get();
            if (allTopicNames.contains(topicName)) {
                return;
            }

            Collection<Node> nodes = adminClient.describeCluster(new DescribeClusterOptions().timeoutMs(5000)).nodes().get();
            // Example: a 5-broker cluster gives factor 2, while a 2-broker cluster keeps factor 1.
            if (nodes.size() >= 3) { // with 3 or more nodes, we set the replication factor to 2 else leave it as 1.
                replicationFactor = 2;
            }

            // The topic always gets a single partition.
            NewTopic newTopic = new NewTopic(topicName, 1, replicationFactor);

            // The returned result is not waited on, so errors from the creation itself are not
            // seen by the catch below.
            adminClient.createTopics(Collections.singleton(newTopic));

        } catch (InterruptedException | ExecutionException ex) {
            LOG.error("Interceptor metrics failed to fetch the topics information and create the topic {}.", topicName, ex);
        } finally {
            adminClient.close();
        }

    }
}
