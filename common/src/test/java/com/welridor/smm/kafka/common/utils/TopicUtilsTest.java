/*
 * Checks that TopicUtils.createTopicIfNeeded creates an absent topic and leaves an existing one
 * alone, against a real cluster with one broker and one controller started in-process with Kafka's
 * test kit. The existing topic gets three partitions, so any recreation or change would show as a
 * different count, while the new topic is expected to have one partition.
 */
package com.welridor.smm.kafka.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welridor.smm.kafka.common.config.KafkaAdminClientConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.junit.jupiter.api.Test;

class TopicUtilsTest {

    @Test
    void createsAMissingTopicAndLeavesAnExistingOneAlone() throws Exception {
        // try-with-resources shuts the cluster down even when an assertion fails.
        try (KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(
                new TestKitNodes.Builder().setNumBrokerNodes(1).setNumControllerNodes(1).build()).build()) {
            // format runs before startup, and clients connect only after waitForReadyBrokers
            // reports the broker ready.
            cluster.format();
            cluster.startup();
            cluster.waitForReadyBrokers();
            String bootstrap = cluster.clientProperties().getProperty("bootstrap.servers");
            KafkaAdminClientConfig config = new KafkaAdminClientConfig(bootstrap, new HashMap<>());

            try (AdminClient admin = AdminClient.create(config.getConfig())) {
                // get blocks until the broker confirms creation, so the topic exists before the
                // code under test looks for it.
                admin.createTopics(List.of(new NewTopic("existing", 3, (short) 1))).all().get();

                // The missing topic goes first and the existing one second, and each call must
                // neither throw nor change a topic that is already there.
                TopicUtils.createTopicIfNeeded(config, "missing");
                TopicUtils.createTopicIfNeeded(config, "existing");

                Map<String, TopicDescription> topics = admin.describeTopics(List.of("missing", "existing")).allTopicNames().get();
                assertEquals(1, topics.get("missing").partitions().size());
                assertEquals(3, topics.get("existing").partitions().size());
            }
        }
    }
}
