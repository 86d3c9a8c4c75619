/*
 * Integration test of ConsumerGroupManagementService against a one-broker cluster from the
 * KafkaAdminServiceTest extension, which injects the topic service, admin client and bootstrap
 * address. It creates a two-partition topic and writes five records. One group is left with only a
 * committed offset and no members, while a second group stays subscribed during the queries, so
 * the service sees one empty group and one active group. The assertions cover single-group
 * details, an unknown group, filtering by client state and by topic, and the older
 * ConsumerGroupsService view.
 */
package com.welridor.smm.kafka.services.clients;

import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.extension.KafkaAdminServiceTest;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.NewTopic;
import com.welridor.smm.kafka.services.management.dtos.NewTopics;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.TestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@KafkaAdminServiceTest(numBrokerNodes = 1)
class ConsumerGroupManagementServiceTest {

    @TestTemplate
    void groupsOnTheBroker(TopicManagementService topics, AdminClient adminClient, String bootstrapServers) {
        topics.createTopics(new NewTopics(List.of(new NewTopic("events", 2, (short) 1, null))));
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", bootstrapServers),
                new StringSerializer(), new StringSerializer())) {
            // i % 2 puts records 0, 2 and 4 on partition 0 (offsets 0 to 2) and records 1 and 3 on
            // partition 1 (offsets 0 and 1). Closing the producer flushes them before any group
            // reads.
            for (int i = 0; i < 5; i++) {
                producer.send(new ProducerRecord<>("events", i % 2, null, "e" + i));
            }
        }
        // "idle" committed offset 1 of partition 0 (3 records there) and has no member now
        try (KafkaConsumer<String, String> idle = consumer(bootstrapServers, "idle")) {
            idle.commitSync(Map.of(new TopicPartition("events", 0), new OffsetAndMetadata(1)));
        }
        try (KafkaConsumer<String, String> reader = consumer(bootstrapServers, "reader")) {
            reader.subscribe(List.of("events"));
            int read = 0;
            // Thirty seconds bound the wait, and the loop also ends once all five records are
            // read.
            long deadline = System.currentTimeMillis() + 30_000;
            while (read < 5 && System.currentTimeMillis() < deadline) {
                read += reader.poll(Duration.ofMillis(200)).count();
            }
            // Commits the polled positions: partition 1 ends at offset 2, so its lag is 2 minus 2,
            // which is 0.
            reader.commitSync();

            ConsumerGroupManagementService service = new ConsumerGroupManagementService(adminClient, topics.cache().adminClientHelper());
            ConsumerGroupInfo readerGroup = service.consumerGroup("reader");
            // The reader is still open and subscribed here, so its group has a live member.
            assertTrue(readerGroup.active());
            assertEquals("Stable", readerGroup.state());
            Map<Integer, PartitionAssignment> readerAssignments = readerGroup.topicPartitionAssignments().get("events");
            // With only one member, both partitions are assigned to it.
            assertEquals(Set.of(0, 1), readerAssignments.keySet());
            PartitionAssignment p1 = readerAssignments.get(1);
            assertEquals(2L, p1.offset());
            assertEquals(0L, p1.lag());
            // The consumer helper sets client.id to the group name plus "-client".
            assertEquals("reader-client", p1.clientId());

            ConsumerGroupInfo idleGroup = service.consumerGroup("idle");
            assertEquals("Empty", idleGroup.state());
            PartitionAssignment idle0 = idleGroup.topicPartitionAssignments().get("events").get(0);
            // Log end 3 minus committed offset 1 gives a lag of 2, and -1 is the commit timestamp
            // the service reports for this offset.
            assertEquals(List.of(1L, 3L, 2L, -1L), List.of(idle0.offset(), idle0.logEndOffset(), idle0.lag(), idle0.commitTimestamp()));
            // No member holds the partition, so there is no client id.
            assertNull(idle0.clientId());
            assertNull(service.consumerGroup("unknown"));

            assertEquals(Set.of("reader"), ids(service.consumerGroups(ClientState.active)));
            assertEquals(Set.of("idle"), ids(service.consumerGroups(ClientState.inactive)));
            // Both groups have offsets on "events" and neither touches "other", so filtering by
            // "other" returns nothing.
            assertEquals(Set.of("reader", "idle"), ids(service.consumerGroups(ClientState.all, "events")));
            assertEquals(Set.of(), ids(service.consumerGroups(ClientState.all, "other")));
            // The same instance, used through the older ConsumerGroupsService type.
            ConsumerGroupsService olderApi = service;
            assertEquals(Set.of("reader", "idle"), olderApi.getGroupNames());
        }
    }

    private static KafkaConsumer<String, String> consumer(String bootstrapServers, String group) {
        // Auto commit is off, so only the explicit commitSync calls set offsets. "earliest" makes
        // the reader start at offset 0 when it has no prior commit.
        return new KafkaConsumer<>(Map.of("bootstrap.servers", bootstrapServers, "group.id", group,
                "client.id", group + "-client", "auto.offset.reset", "earliest", "enable.auto.commit", "false"),
                new StringDeserializer(), new StringDeserializer());
    }

    private static Set<String> ids(Collection<ConsumerGroupInfo> groups) {
        return groups.stream().map(ConsumerGroupInfo::id).collect(Collectors.toSet());
    }
}
