/*
 * Runs against a one-broker cluster from the extension, with ResourceConfigsService built over the
 * extension's AdminClient, the topic cache's helper and both management services. The test reads
 * default and per-topic configs, including retention.hours derived from retention.ms, and the
 * metadata of cleanup.policy. It then alters a topic through the derived key, checks that unknown
 * keys are refused, and reads broker configs by id.
 */
package com.welridor.smm.kafka.services.management;

import com.welridor.smm.kafka.common.config.ConfigField;
import com.welridor.smm.kafka.services.extension.KafkaAdminServiceTest;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfig;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfigEntry;
import com.welridor.smm.kafka.services.management.dtos.NewTopic;
import com.welridor.smm.kafka.services.management.dtos.NewTopics;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.AdminClient;
import org.junit.jupiter.api.TestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@KafkaAdminServiceTest(numBrokerNodes = 1)
class ResourceConfigsServiceTest {

    @TestTemplate
    void topicAndBrokerConfigs(TopicManagementService topics, BrokerManagementService brokers, AdminClient adminClient) {
        ResourceConfigsService configs = new ResourceConfigsService(adminClient, topics.cache().adminClientHelper(), brokers, topics);
        topics.createTopics(new NewTopics(List.of(new NewTopic("payments", 1, (short) 1, null))));

        // the broker's log.retention.hours=168 is the default retention.ms; retention.hours is derived from it
        assertEquals("604800000", entry(configs.defaultTopicConfigs(), "retention.ms").value());
        assertEquals("168", entry(configs.defaultTopicConfigs(), "retention.hours").value());
        // "payments" has no override yet, so it shows the broker default.
        assertEquals("168", configs.topicConfig("payments", "retention.hours"));
        // topicConfigs returns one resource per name; with only "payments" asked, the first is
        // that topic.
        KafkaResourceConfigEntry cleanupPolicy = entry(configs.topicConfigs(List.of("payments")).iterator().next().resourceConfigs(), "cleanup.policy");
        // The order of the valid values is part of the check.
        assertEquals(List.of("compact", "delete", "compact,delete"), cleanupPolicy.validValues());
        assertEquals(ConfigField.Type.STRING, cleanupPolicy.type());

        // The topic is altered through the derived key. Two hours × 3,600,000 ms gives the
        // 7,200,000 retention.ms read below.
        configs.alterTopicConfigs("payments", Map.of("retention.hours", "2", "cleanup.policy", "compact"));
        assertEquals("7200000", configs.topicConfig("payments", "retention.ms"));
        assertEquals("2", configs.topicConfig("payments", "retention.hours"));
        assertEquals("compact", configs.topicConfig("payments", "cleanup.policy"));
        // Any key not known as a topic config fails the whole call with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> configs.alterTopicConfigs("payments", Map.of("no.such.config", "1")));
        assertTrue(configs.isTopicExists("payments"));

        // The only broker's id, whatever the cluster assigned.
        int brokerId = brokers.allBrokers().iterator().next().id();
        // Id 99 names no broker. The test checks only that the first entry returned is the real
        // broker's.
        KafkaResourceConfig brokerConfig = configs.brokerConfigs(List.of(brokerId, 99)).iterator().next();
        assertEquals(String.valueOf(brokerId), brokerConfig.name());
        assertEquals(1, configs.allBrokerConfigs().size());
        assertEquals("168", entry(brokerConfig.resourceConfigs(), "log.retention.hours").value());
    }

    /**
     * Linear search by name. A missing name throws an AssertionError that names the config, so the
     * test fails with a clear message.
     */
    private static KafkaResourceConfigEntry entry(Iterable<KafkaResourceConfigEntry> entries, String name) {
        for (KafkaResourceConfigEntry entry : entries) {
            if (entry.name().equals(name)) {
                return entry;
            }
        }
        throw new AssertionError("no config " + name);
    }
}
