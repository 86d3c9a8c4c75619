/*
 * Checks how LineageService joins producer metrics, consumer group assignments and topic metadata
 * into lineage views for a producer, a topic and a consumer group. Each test stubs the mocked
 * collaborators with small fixtures built by the helper methods, calls one LineageService method
 * and compares the result with expected lineage objects. Producer fixtures always write to
 * partition 1 of each listed topic. Consumer fixtures either carry no partition assignments or
 * carry explicit ones. The topic metadata stub serves topic-1 and topic-2, each with partitions 0
 * and 1.
 */
package com.welridor.smm.kafka.services.lineage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.welridor.smm.kafka.common.entities.KafkaConsumerGroup;
import com.welridor.smm.kafka.common.entities.KafkaProducer;
import com.welridor.smm.kafka.common.entities.KafkaTopic;
import com.welridor.smm.kafka.common.entities.KafkaTopicPartition;
import com.welridor.smm.kafka.common.entities.LineageForTopic;
import com.welridor.smm.kafka.common.entities.ProducerLineage;
import com.welridor.smm.kafka.common.entities.TopicPartitionLineage;
import com.welridor.smm.kafka.common.entities.TopicPartitionsToProducers;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.ProducerMetricsService;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.common.errors.InvalidKafkaMetricsApiResponse;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartition;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.security.AuthorizedGroupService;
import com.welridor.smm.kafka.services.security.ResourceType;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;

import io.dropwizard.util.Sets;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.SecurityContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class LineageServiceTest {

    /**
     * One placeholder assignment reused under every partition key, so the fixtures differ only in
     * which group holds which topic and partition number.
     */
    private static final PartitionAssignment DUMMY_PARTITION_ASSIGNMENT = new PartitionAssignment(1L, 1L, 1L, "consumer", "client", "host", 1L);

    private LineageService lineageService;

    private AuthorizedGroupService authorizedGroupService;

    private ProducerLineageService producerLineageService;

    private ProducerMetricsService producerMetricsService;

    private TopicManagementService topicManagementService;

    private SecurityContext securityContext;

    private SMMAuthorizer authorizer;

    /**
     * Builds fresh mocks and a new LineageService before each test, so stubs never carry over
     * between tests.
     */
    @BeforeEach
    void setUp() {
        authorizedGroupService = mock(AuthorizedGroupService.class);
        producerLineageService = mock(ProducerLineageService.class);
        producerMetricsService = mock(ProducerMetricsService.class);
        topicManagementService = mock(TopicManagementService.class);
        securityContext = mock(SecurityContext.class);
        authorizer = mock(SMMAuthorizer.class);

        // Every TOPIC authorization check on the mock answers true whatever the user or action;
        // calls for other resource types get Mockito's default of false.
        when(authorizer.authorize(any(), eq(ResourceType.TOPIC), any(), any()))
                .thenReturn(true);

        lineageService = new LineageService(
                authorizedGroupService,
                producerLineageService,
                producerMetricsService,
                topicManagementService,
                authorizer
        );
    }

    @Test
    void getLineageForProducer() {
        // client-1 writes to topic-1 and topic-2, each at partition 1; client-2 and client-3 are
        // there to show that only the requested client's topics appear.
        when(producerMetricsService.getAllProducerMetricsWithSum(any(), any()))
                .thenReturn(producerMetrics(ImmutableMap.of(
                        "client-1", ImmutableList.of("topic-1", "topic-2"),
                        "client-2", ImmutableList.of("topic-2"),
                        "client-3", ImmutableList.of("topic-1", "topic-3")
                )));

        // Groups carry topics but no partition assignments; consumer-3 and consumer-4 read only
        // topics client-1 never writes to.
        when(authorizedGroupService.groupsWithDescribePermission(any(), any()))
                .thenReturn(consumers(ImmutableMap.of(
                        "consumer-1", ImmutableList.of("topic-1"),
                        "consumer-2", ImmutableList.of("topic-1", "topic-2"),
                        "consumer-3", ImmutableList.of("topic-3"),
                        "consumer-4", ImmutableList.of("topic-4")
                )));

        // Supplies metadata for exactly {topic-1, topic-2}, the set of topics client-1 writes to.
        setupTopicManagementResponse();

        ProducerLineage lineage = lineageService.getLineageForProducer("client-1", TimeSpan.EMPTY, securityContext);

        // One entry per topic that client-1 writes to; topic-3 from client-3 is left out.
        assertEquals(2, lineage.getLineagesForTopics().size());

        // The partition set is {1}, the partition the producer fixture wrote to, not the {0, 1} in
        // the topic metadata. The consumers are the groups subscribed to the topic, and the
        // producers field is null in this view. For example, topic-2 keeps only consumer-2, since
        // consumer-1 reads only topic-1.
        LineageForTopic lineageForTopic1 = new LineageForTopic("topic-1", ImmutableSet.of(1), ImmutableSet.of("consumer-1", "consumer-2"), null);
        LineageForTopic lineageForTopic2 = new LineageForTopic("topic-2", ImmutableSet.of(1), ImmutableSet.of("consumer-2"), null);
        assertEquals(ImmutableSet.of(lineageForTopic1, lineageForTopic2), lineage.getLineagesForTopics());
    }

    /**
     * Producer metrics yield nothing, so the lineage must hold no topics even though consumer
     * groups exist.
     */
    @Test
    void getLineageForProducer_emptyProducerMetrics() {
        // getAllProducerMetricsWithSum is left unstubbed here, and for a List return type the
        // Mockito mock returns an empty list.
        when(producerMetricsService.getAllProducerMetrics(any(), any()))
                .thenReturn(ImmutableList.of());

        when(authorizedGroupService.groupsWithDescribePermission(any(), any()))
                .thenReturn(consumers(ImmutableMap.of(
                        "consumer-1", ImmutableList.of("topic-1"),
                        "consumer-2", ImmutableList.of("topic-1", "topic-2"),
                        "consumer-3", ImmutableList.of("topic-3"),
                        "consumer-4", ImmutableList.of("topic-4")
                )));

        ProducerLineage lineage = lineageService.getLineageForProducer("client-1", TimeSpan.EMPTY, securityContext);

        assertEquals(0, lineage.getLineagesForTopics().size());
    }

    /**
     * Without any consumer groups the producer's topics are still listed, each with an empty
     * consumer set rather than being dropped.
     */
    @Test
    void getLineageForProducer_noConsumers() {
        when(producerMetricsService.getAllProducerMetricsWithSum(any(), any()))
                .thenReturn(producerMetrics(ImmutableMap.of(
                        "client-1", ImmutableList.of("topic-1", "topic-2"),
                        "client-2", ImmutableList.of("topic-2"),
                        "client-3", ImmutableList.of("topic-1", "topic-3")
                )));

        // An empty input map gives an empty list of groups.
        when(authorizedGroupService.groupsWithDescribePermission(any(), any()))
                .thenReturn(consumers(ImmutableMap.of()));

        setupTopicManagementResponse();

        ProducerLineage lineage = lineageService.getLineageForProducer("client-1", TimeSpan.EMPTY, securityContext);

        LineageForTopic lineageForTopic1 = new LineageForTopic("topic-1", ImmutableSet.of(1), Collections.emptySet(), null);
        LineageForTopic lineageForTopic2 = new LineageForTopic("topic-2", ImmutableSet.of(1), Collections.emptySet(), null);
        assertEquals(ImmutableSet.of(lineageForTopic1, lineageForTopic2), lineage.getLineagesForTopics());
    }

    /**
     * Topic lineage with producers but no consumer groups: the partition comes from
     * connectedProducers alone.
     */
    @Test
    void testLineageForTopic_noConsumers() throws InvalidKafkaMetricsApiResponse, InvalidConfigException {
        KafkaTopic kafkaTopic = new KafkaTopic("topic");
        KafkaProducer kafkaProducer = new KafkaProducer("clientId");

        // The three-argument groupsWithDescribePermission overload is the one stubbed for topic
        // lineage, unlike the two-argument one used in the producer tests.
        when(authorizedGroupService.groupsWithDescribePermission(any(), any(), any()))
                .thenReturn(consumers(ImmutableMap.of()));

        // The producer map has a single key, partition 1 of the queried topic.
        when(producerLineageService.connectedProducers(any(KafkaTopic.class)))
                .thenReturn(new TopicPartitionsToProducers(ImmutableMap.of(
                        new KafkaTopicPartition(kafkaTopic, 1), Sets.of(kafkaProducer))
                ));

        Collection<TopicPartitionLineage> topicPartitionLineages = lineageService.getLineageForTopic("topic", securityContext);
        assertEquals(1, topicPartitionLineages.size());
        // The consumer set is an empty HashSet; the contains check relies on TopicPartitionLineage
        // equality, which compares sets by content.
        TopicPartitionLineage topicPartitionLineage = new TopicPartitionLineage(1, Sets.of(kafkaProducer), new HashSet<>());
        assertTrue(topicPartitionLineages.contains(topicPartitionLineage));
    }

    /**
     * Topic lineage with consumer groups but no producers: partition 1 still appears because
     * consumer-1 and consumer-2 are assigned to it.
     */
    @Test
    void testLineageForTopic_noProducers() throws InvalidKafkaMetricsApiResponse, InvalidConfigException {
        // Only consumer-1 and consumer-2 hold topic-1; consumer-2 also holds topic-2, which must
        // not add a second entry.
        when(authorizedGroupService.groupsWithDescribePermission(any(), any(), any()))
                .thenReturn(consumersWithPartitionAssignments(ImmutableMap.of(
                        "consumer-1", ImmutableMap.of("topic-1", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)),
                        "consumer-2", ImmutableMap.of("topic-1", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT), "topic-2", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)),
                        "consumer-3", ImmutableMap.of("topic-3", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)),
                        "consumer-4", ImmutableMap.of("topic-4", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)))));

        // A mutable empty map means no partition of any topic has a known producer.
        when(producerLineageService.connectedProducers(any(KafkaTopic.class)))
                .thenReturn(new TopicPartitionsToProducers(new HashMap<>()));

        Collection<TopicPartitionLineage> topicPartitionLineages = lineageService.getLineageForTopic("topic-1", securityContext);
        assertEquals(1, topicPartitionLineages.size());
        // The producer set is empty, and the consumer set excludes consumer-3 and consumer-4,
        // whose assignments are on other topics.
        TopicPartitionLineage topicPartitionLineage = new TopicPartitionLineage(1, Collections.emptySet(), Sets.of(new KafkaConsumerGroup("consumer-1"), new KafkaConsumerGroup("consumer-2")));
        assertTrue(topicPartitionLineages.contains(topicPartitionLineage));
    }

    /**
     * Both sources name partition 1 of topic-1, so they merge into one lineage entry instead of
     * two.
     */
    @Test
    void testLineageForTopic_producersAndConsumers() throws InvalidKafkaMetricsApiResponse, InvalidConfigException {
        KafkaProducer kafkaProducer = new KafkaProducer("clientId");
        when(authorizedGroupService.groupsWithDescribePermission(any(), any(), any()))
                .thenReturn(consumersWithPartitionAssignments(ImmutableMap.of(
                        "consumer-1", ImmutableMap.of("topic-1", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)),
                        "consumer-2", ImmutableMap.of("topic-1", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT), "topic-2", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)),
                        "consumer-3", ImmutableMap.of("topic-3", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)),
                        "consumer-4", ImmutableMap.of("topic-4", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)))));

        KafkaTopic kafkaTopic = new KafkaTopic("topic-1");
        when(producerLineageService.connectedProducers(any(KafkaTopic.class)))
                .thenReturn(new TopicPartitionsToProducers(ImmutableMap.of(
                        new KafkaTopicPartition(kafkaTopic, 1), Sets.of(kafkaProducer)
                )));

        Collection<TopicPartitionLineage> topicPartitionLineages = lineageService.getLineageForTopic("topic-1", securityContext);
        assertEquals(1, topicPartitionLineages.size());
        TopicPartitionLineage topicPartitionLineage = new TopicPartitionLineage(1, Sets.of(kafkaProducer), Sets.of(new KafkaConsumerGroup("consumer-1"), new KafkaConsumerGroup("consumer-2")));
        assertTrue(topicPartitionLineages.contains(topicPartitionLineage));
    }

    /**
     * Two partitions with different producers and consumers must produce one lineage per
     * partition, each keeping its own sets.
     */
    @Test
    void testLineageForTopic_MultipleProducersAndConsumers() throws InvalidKafkaMetricsApiResponse, InvalidConfigException {
        KafkaProducer kafkaProducer1 = new KafkaProducer("clientId1");
        KafkaProducer kafkaProducer2 = new KafkaProducer("clientId2");
        // consumer-1 is assigned partitions 1 and 2 of topic-1, while consumer-2 has only
        // partition 1.
        when(authorizedGroupService.groupsWithDescribePermission(any(), any(), any()))
                .thenReturn(consumersWithPartitionAssignments(ImmutableMap.of(
                        "consumer-1", ImmutableMap.of("topic-1", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT, 2, DUMMY_PARTITION_ASSIGNMENT)),
                        "consumer-2", ImmutableMap.of("topic-1", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT), "topic-2", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)),
                        "consumer-3", ImmutableMap.of("topic-3", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)),
                        "consumer-4", ImmutableMap.of("topic-4", ImmutableMap.of(1, DUMMY_PARTITION_ASSIGNMENT)))));

        KafkaTopic kafkaTopic = new KafkaTopic("topic-1");
        // Partition 1 has clientId1 only; partition 2 has clientId1 and clientId2.
        when(producerLineageService.connectedProducers(any(KafkaTopic.class)))
                .thenReturn(new TopicPartitionsToProducers(ImmutableMap.of(
                        new KafkaTopicPartition(kafkaTopic, 1), Sets.of(kafkaProducer1),
                        new KafkaTopicPartition(kafkaTopic, 2), Sets.of(kafkaProducer1, kafkaProducer2)
                )));

        Collection<TopicPartitionLineage> topicPartitionLineages = lineageService.getLineageForTopic("topic-1", securityContext);
        // Partition 1 gets clientId1 with both groups. Partition 2 gets both producers but only
        // consumer-1, since consumer-2 holds no assignment there.
        assertEquals(2, topicPartitionLineages.size());
        TopicPartitionLineage topicPartitionLineage1 = new TopicPartitionLineage(1, Sets.of(kafkaProducer1), Sets.of(new KafkaConsumerGroup("consumer-1"), new KafkaConsumerGroup("consumer-2")));
        TopicPartitionLineage topicPartitionLineage2 = new TopicPartitionLineage(2, Sets.of(kafkaProducer1, kafkaProducer2), Sets.of(new KafkaConsumerGroup("consumer-1")));
        assertTrue(topicPartitionLineages.contains(topicPartitionLineage1));
        assertTrue(topicPartitionLineages.contains(topicPartitionLineage2));
    }

    /**
     * Consumer group lineage: topics and partitions come from the group's assignments, and
     * producers come from the producer metrics.
     */
    @Test
    void testLineageForConsumerGroup_MultipleProducers() throws InvalidKafkaMetricsApiResponse, InvalidConfigException {
        when(producerMetricsService.getAllProducerMetricsWithSum(any(), any()))
                .thenReturn(producerMetrics(ImmutableMap.of(
                        "client-1", ImmutableList.of("topic-1", "topic-2"),
                        "client-2", ImmutableList.of("topic-2"),
                        "client-3", ImmutableList.of("topic-1", "topic-3")
                )));

        // Only consumer-2 is stubbed, with topic-1 partition 0 and topic-2 partition 1; any other
        // group name gets the mock default of null.
        when(authorizedGroupService.groupWithDescribePermission(any(), eq("consumer-2")))
                .thenReturn(new ConsumerGroupInfo("consumer-2", "active", ImmutableMap.of(
                "topic-1", ImmutableMap.of(
                        0, new PartitionAssignment(0L, 0L, 0L, "asd", "asd", "host", 0L)
                ),
                "topic-2", ImmutableMap.of(
                        1, new PartitionAssignment(0L, 0L, 0L, "asd", "asd", "host", 0L)
                )), true));

        // consumer-2's topics are topic-1 and topic-2, matching the exact set the topic metadata
        // stub expects.
        setupTopicManagementResponse();

        ConsumerGroupLineage lineage = lineageService.getLineageForConsumerGroup("consumer-2", TimeSpan.EMPTY, securityContext);

        // topic-1 lists partition 0 from the assignment, yet its producers are client-1 and
        // client-3, whose metrics are on partition 1. The expectation therefore matches producers
        // by topic rather than by partition. The consumers field is null in this view.
        LineageForTopic lineageForTopic1 = new LineageForTopic("topic-1", ImmutableSet.of(0), null, ImmutableSet.of("client-1", "client-3"));
        LineageForTopic lineageForTopic2 = new LineageForTopic("topic-2", ImmutableSet.of(1), null, ImmutableSet.of("client-1", "client-2"));

        assertEquals(ImmutableSet.of(lineageForTopic1, lineageForTopic2), lineage.getLineagesForTopics());
    }

    /**
     * Turns client id to topic names into ProducerMetrics. Every topic maps to
     * TopicPartition(topic, 1) with an empty metric map. A topic listed twice for one client makes
     * Collectors.toMap throw IllegalStateException on the duplicate key.
     */
    public static List<ProducerMetrics> producerMetrics(Map<String, List<String>> data) {
        return data.entrySet().stream()
                .map(entry -> new ProducerMetrics(entry.getKey(), entry.getValue().stream()
                        .map(it -> new AbstractMap.SimpleEntry<TopicPartition, Map<Long, Long>>(new TopicPartition(it, 1), ImmutableMap.of()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                ))
                .collect(Collectors.toList());
    }

    /**
     * Builds active consumer groups subscribed to the given topics with empty partition maps. This
     * suits tests where only topic membership matters.
     */
    private List<ConsumerGroupInfo> consumers(Map<String, List<String>> data) {
        return data.entrySet().stream()
                .map(entry -> new ConsumerGroupInfo(
                        entry.getKey(),
                        "active",
                        entry.getValue().stream()
                                .map(it -> new AbstractMap.SimpleEntry<String, Map<Integer, PartitionAssignment>>(it, ImmutableMap.of()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
                        true
                ))
                .collect(Collectors.toList());
    }

    /**
     * Like consumers, but passes the caller's topic to partition to assignment map through
     * unchanged, so tests can control which partitions each group holds.
     */
    private List<ConsumerGroupInfo> consumersWithPartitionAssignments(Map<String, Map<String, Map<Integer, PartitionAssignment>>> data) {
        return data.entrySet().stream()
                .map(entry -> new ConsumerGroupInfo(
                        entry.getKey(),
                        "active",
                        entry.getValue(),
                        true
                ))
                .collect(Collectors.toList());
    }

    /**
     * Stubs topic metadata for topic-1 and topic-2, each with partition 0 led by broker 0 and
     * partition 1 led by broker 1, replicated to the other broker.
     */
    private void setupTopicManagementResponse() {
        BrokerNode brokerNode1 = new BrokerNode(0, "asd", 1, "qwe");
        BrokerNode brokerNode2 = new BrokerNode(1, "asd", 1, "qwe");

        // Both topics reuse these two partition objects, so their metadata differs only by name.
        TopicPartitionInfo topicPartitionInfo1 = new TopicPartitionInfo(0, brokerNode1, ImmutableList.of(brokerNode2), ImmutableList.of(brokerNode2));
        TopicPartitionInfo topicPartitionInfo2 = new TopicPartitionInfo(1, brokerNode2, ImmutableList.of(brokerNode1), ImmutableList.of(brokerNode1));

        TopicInfo topicInfo1 = new TopicInfo("topic-1", false, ImmutableList.of(topicPartitionInfo1, topicPartitionInfo2));
        TopicInfo topicInfo2 = new TopicInfo("topic-2", false, ImmutableList.of(topicPartitionInfo1, topicPartitionInfo2));

        Set<TopicInfo> topicInfos = ImmutableSet.of(topicInfo1, topicInfo2);
        // The eq matchers answer only for the exact set {topic-1, topic-2} with the false flag;
        // any other set gets Mockito's default empty Set.
        when(topicManagementService.topicInfos(eq(ImmutableSet.of("topic-1", "topic-2")), eq(false)))
                .thenReturn(topicInfos);

        // Per-topic lookups are stubbed for the same two names; any other name returns null from
        // the mock.
        when(topicManagementService.topicInfo("topic-1")).thenReturn(topicInfo1);
        when(topicManagementService.topicInfo("topic-2")).thenReturn(topicInfo2);
    }
}
