/*
 * Creates a Kafka topic only when the cluster does not already list it, using a new admin client
 * built from the given config for each call. The method is synchronized on the class, so calls
 * within one JVM run one at a time. Interrupts and failures while listing topics or describing the
 * cluster are logged, not thrown.
 */
package com.welridor.smm.kafka.common.utils;

import com.welridor.smm.kafka.common.config.KafkaAdminClientConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TopicUtils {
  private static final Logger LOG = LoggerFactory.getLogger(TopicUtils.class);
  private TopicUtils() {

  }

  public static synchronized void createTopicIfNeeded(KafkaAdminClientConfig clientConfig, String topicName) {
    // Try-with-resources closes the admin client at the end of every call, including when the
    // topic already exists.
    try (AdminClient adminClient = getAdminClient(clientConfig)) {
      Set<String> allTopicNames = adminClient.listTopics().names().get();
      if (!allTopicNames.contains(topicName)) {
        Collection<Node> nodes = adminClient.describeCluster().nodes().get();
        // Single partition; replicate twice once the cluster has at least three brokers.
        short replication = 1;
        // With two brokers, replication stays 1; with three or more, it becomes 2.
        if (nodes.size() >= 3) {
          replication = 2;
        }
        NewTopic newTopic = new NewTopic(topicName, 1, replication);
        adminClient.createTopics(Collections.singleton(newTopic));
      }
    } catch (InterruptedException | ExecutionException ex) {
      LOG.error("Failed to fetch the topics information and create the topic {}.", topicName, ex);
    }
  }

  private static AdminClient getAdminClient(KafkaAdminClientConfig config) {
    return AdminClient.create(config.getConfig());
  }
}
