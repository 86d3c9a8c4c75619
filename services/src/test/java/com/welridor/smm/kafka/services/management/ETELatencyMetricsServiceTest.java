/*
 * Integration tests for ETELatencyMetricsService on a one-broker Kafka cluster. Hand-built
 * producer and consumer latency records are written to the __smm_producer_metrics and
 * __smm_consumer_metrics topics. The service is then queried by topic, group, client, partition
 * and client-partition, and each per-bucket result is compared with totals summed from those
 * records. Every test calls setup first, which fills the shared service field and the setup flag
 * that later tests reuse. Bucket keys in the results are epoch seconds, while TimeSpan bounds are
 * milliseconds.
 */
package com.welridor.smm.kafka.services.management;

import com.welridor.smm.kafka.monitoring.entities.MonitoringConsumerMetrics;
import com.welridor.smm.kafka.monitoring.entities.MonitoringProducerMetrics;
import com.welridor.smm.kafka.monitoring.processor.config.LatencyMetricsConfig;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringConsumerMetricsSerde;
import com.welridor.smm.kafka.monitoring.serdes.MonitoringProducerMetricsSerde;
import com.welridor.smm.kafka.services.clients.AggregationGranularity;
import com.welridor.smm.kafka.services.clients.ClientState;
import com.welridor.smm.kafka.services.clients.ConsumerGroupManagementService;
import com.welridor.smm.kafka.services.clients.ETELatencyMetrics;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.extension.KafkaAdminServiceTest;
import com.welridor.smm.kafka.services.management.dtos.NewTopic;
import com.welridor.smm.kafka.services.management.dtos.NewTopics;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.TestTemplate;
import org.mockito.Mockito;

/**
 * One broker is enough because topic1 is created with replication factor 1.
 */
@KafkaAdminServiceTest(numBrokerNodes = 1)
public class ETELatencyMetricsServiceTest {

    /**
     * Set only after every setup step has returned, so a setup that throws leaves it false and the
     * next call starts over. The check sits inside the synchronized method, so two threads cannot
     * both run the seeding.
     */
    private volatile boolean setup = false;
    /**
     * Built once by setup and read by every test; null until setup has run.
     */
    private ETELatencyMetricsService service;

    /**
     * Repeated calls on the same instance return at once. The first call creates topic1 and seeds
     * both metrics topics before it constructs the service. Each seeding producer is closed before
     * the service is built, so the records are already in the topics when the service starts.
     */
    public synchronized void setup(TopicManagementService topicService,
                      String bootstrapServers,
                      AdminClient adminClient) throws Exception {
        if(setup) {
            return;
        }
        // Three partitions with replication factor 1; partition 7, queried in
        // queryMetricsByClientPartitionTest, lies outside this range.
        NewTopics newTopics = new NewTopics(Arrays.asList(new NewTopic("topic1", 3, (short)1, null)));
        topicService.createTopics(newTopics);
        Properties properties = new Properties();
        LatencyMetricsConfig config = new LatencyMetricsConfig(1209600, 86400, 21600000L,
                null, properties);
        // The random number gives each run its own state directory. nextInt can be negative, which
        // still forms a valid path such as /tmp/-42.
        String stateStoreDir = "/tmp/" + new Random().nextInt();
        // state.dir is the Kafka Streams setting for local state stores. The subdirectory sits
        // under the random directory that the shutdown hook deletes.
        config.getProperties().put("state.dir", stateStoreDir + "/kafka-streams");
        config.setKafkaBootstrapServers(bootstrapServers);
        // Both seeding methods end with close, which waits for outstanding sends. All nine seeded
        // records are therefore written before the service below is built.
        generateProducerMetrics(bootstrapServers);
        generateConsumerMetrics(bootstrapServers);
        service = new ETELatencyMetricsService(topicService, getMockConsumerGroupManagementService(),
                config, adminClient);
        // This fixed ten-second pause is the only wait between building the service and the first
        // query.
        Thread.sleep(10_000);
        setup = true;
        // Deletion runs only when the JVM exits, so the state directory survives every test in the
        // run; deleteQuietly reports failure through its return value instead of throwing.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileDeleteStrategy.FORCE.deleteQuietly(new File(stateStoreDir))));
    }

    /**
     * Topic-level query across group1, group2 and group3 over the hour from 1551398400000 to
     * 1551402000000 ms at thirty-second granularity. It is followed by topic2, which is never
     * created or seeded, and a topic name that exists nowhere. Parameters are resolved by the
     * invocation contexts registered for the template.
     */
    @TestTemplate
    public void queryMetricsByTopic(TopicManagementService topicService,
                                    String bootstrapServers,
                                    AdminClient adminClient) throws Exception {
        // Every test calls setup itself; after the first success it returns immediately.
        setup(topicService, bootstrapServers, adminClient);
        // Attempt to query metrics for "topic1"
        ETELatencyMetrics metrics = service.getConsumerMetrics("topic1", new HashSet<>(
                Arrays.asList("group1", "group2", "group3")), TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.THIRTY_SECS);
        Assertions.assertEquals("topic1", metrics.topic());
        // group3 is requested and listed by the mocked consumerGroups call but has no seeded
        // consumer record. Only group1 and group2 appear here, while getAvailGroups below still
        // lists all three.
        Assertions.assertEquals(new HashSet<>(Arrays.asList("group1", "group2")), metrics.groups());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("group1", "group2", "group3")), metrics.getAvailGroups());
        // The seeded consumer keys 1551398400, 460, 520, 640, 670, 700 and 1551402000 give seven
        // distinct buckets. The expected six leaves out 1551402000, which equals the window's
        // upper bound.
        Assertions.assertEquals(6, metrics.latencyCountsBySecond().size());
        // 38 = 5 (group1, consumer-1, partition 0) + 30 (group1, consumer-3, partition 1) + 3
        // (group2, consumer-1, partition 0), all at key 1551398460.
        Assertions.assertEquals(38, metrics.latencyCountsBySecond().get(1551398460L).consumed());
        // Seeded production at 1551398460 is 20 on partition 0 and 30 on partition 1. 70 matches
        // 50 for group1, whose records cover both partitions, plus 20 for group2, whose only
        // record is on partition 0.
        Assertions.assertEquals(70, metrics.latencyCountsBySecond().get(1551398460L).produced());
        // Attempt to query metrics for "topic2"
        metrics = service.getConsumerMetrics("topic2", new HashSet<>(), TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.THIRTY_SECS);
        // The mock stubs consumerGroups only for topic1, so any other topic gets Mockito's default
        // empty collection, consistent with the empty available groups below.
        Assertions.assertEquals("topic2", metrics.topic());
        Assertions.assertTrue(metrics.groups().isEmpty());
        Assertions.assertTrue(metrics.latencyCountsBySecond().isEmpty());
        Assertions.assertTrue(metrics.groups().isEmpty());
        Assertions.assertTrue(metrics.getAvailGroups().isEmpty());
        // Attempt to query metrics for "non-existent-topic"
        metrics = service.getConsumerMetrics("non-existent-topic", new HashSet<>(), TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.THIRTY_SECS);
        // A name that exists nowhere still yields a result carrying that name, with no buckets and
        // empty sets rather than an exception.
        Assertions.assertEquals("non-existent-topic", metrics.topic());
        Assertions.assertTrue(metrics.latencyCountsBySecond().isEmpty());
        Assertions.assertTrue(metrics.groups().isEmpty());
        Assertions.assertTrue(metrics.getAvailGroups().isEmpty());
        Assertions.assertTrue(metrics.getAvailClients().isEmpty());
        Assertions.assertTrue(metrics.getAvailPartitions().isEmpty());
    }

    /**
     * Group-level queries for group1 at fifteen-minute and thirty-second granularity over the same
     * hour, then a topic that does not exist.
     */
    @TestTemplate
    public void queryMetricsByGroup(TopicManagementService topicService,
                                    String bootstrapServers,
                                    AdminClient adminClient) throws Exception {
        setup(topicService, bootstrapServers, adminClient);
        // Attempt to query metrics for group "group1"
        ETELatencyMetrics metrics = service.getConsumerMetricsByGroup("topic1", "group1", TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.FIFTEEN_MINUTE);
        // Verify all groups, clients, latency count, min and max and average are present in the correct amount
        Assertions.assertEquals(new HashSet<>(Arrays.asList("group1")), metrics.groups());
        // group1's seeded records put consumer-1 and consumer-2 on partition 0 and consumer-3 on
        // partition 1, which gives these clients and partitions {0, 1}.
        Assertions.assertEquals(new HashSet<>(Arrays.asList("consumer-1", "consumer-2", "consumer-3")), metrics.clients());
        Assertions.assertEquals(new HashSet<>(Arrays.asList(1, 0)), metrics.partitions());
        // 203 = 45 from consumer-1 (10 + 5 + 30) + 23 from consumer-2 + 135 from consumer-3 (30 +
        // 30 + 75). All of these keys fall in the fifteen-minute bucket keyed 1551398400; the
        // 1551402000 records, 3600 s later, do not.
        Assertions.assertEquals(203, metrics.latencyCountsBySecond().get(1551398400L).consumed());
        // These expectations read the LatencyRecord arguments as count, maximum, minimum and
        // latency sum. 7000 is the third argument of consumer-1's 1551398640 record, and 120000 is
        // the largest second argument in this bucket.
        Assertions.assertEquals(7000L, metrics.latencyCountsBySecond().get(1551398400L).minLatency());
        Assertions.assertEquals(120000L, metrics.latencyCountsBySecond().get(1551398400L).maxLatency());
        // 6403 = 1300000 / 203 truncated. 1300000 sums the fourth arguments: 550000 from
        // consumer-1, 150000 from consumer-2 and 600000 from consumer-3.
        Assertions.assertEquals(6403L, metrics.latencyCountsBySecond().get(1551398400L).avgLatency());
        // 215 = 80 produced on partition 0 (10 + 20 + 50) + 135 on partition 1 (30 + 30 + 75),
        // since group1 has records on both partitions.
        Assertions.assertEquals(215, metrics.latencyCountsBySecond().get(1551398400L).produced());
        // Attempt to query metrics for group "group1" and at THIRTY_SECS aggregation granularity
        metrics = service.getConsumerMetricsByGroup("topic1", "group1", TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.THIRTY_SECS);
        // Verify groups, clients, partitions and consumed and produced counts
        Assertions.assertEquals(new HashSet<>(Arrays.asList("group1")), metrics.groups());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("consumer-1", "consumer-2", "consumer-3")), metrics.clients());
        Assertions.assertEquals(new HashSet<>(Arrays.asList(1, 0)), metrics.partitions());
        // The same six keys as the topic query. group2's only key, 1551398460, also appears among
        // group1's keys, so dropping group2 removes no bucket.
        Assertions.assertEquals(6, metrics.latencyCountsBySecond().size());
        // Only consumer-1 on partition 0 has data at 1551398400, giving 10 consumed and partition
        // 0's 10 produced.
        Assertions.assertEquals(10, metrics.latencyCountsBySecond().get(1551398400L).consumed());
        Assertions.assertEquals(10, metrics.latencyCountsBySecond().get(1551398400L).produced());
        // 35 = 5 (consumer-1, partition 0) + 30 (consumer-3, partition 1); produced 50 = 20 + 30
        // from the two partitions.
        Assertions.assertEquals(35, metrics.latencyCountsBySecond().get(1551398460L).consumed());
        Assertions.assertEquals(50, metrics.latencyCountsBySecond().get(1551398460L).produced());
        // Attempt to query metrics for a non-existent topic
        metrics = service.getConsumerMetricsByGroup("non-existent-topic", "group",  TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.THIRTY_SECS);
        // A missing topic still returns a result object carrying the requested name, with every
        // set empty.
        Assertions.assertEquals("non-existent-topic", metrics.topic());
        Assertions.assertTrue(metrics.latencyCountsBySecond().isEmpty());
        Assertions.assertTrue(metrics.partitions().isEmpty());
        Assertions.assertTrue(metrics.clients().isEmpty());
        Assertions.assertTrue(metrics.getAvailGroups().isEmpty());
        Assertions.assertTrue(metrics.getAvailClients().isEmpty());
        Assertions.assertTrue(metrics.getAvailPartitions().isEmpty());
    }

    /**
     * Client-level queries over three spans: the five minutes from 1551398400000 at thirty
     * seconds, the full hour at fifteen minutes, and the five minutes from 1551402000000 at thirty
     * seconds for the later batch. These are followed by an unknown client, a client queried under
     * the wrong group, and a missing topic.
     */
    @TestTemplate
    public void queryMetricsByClientTest(TopicManagementService topicService,
                                         String bootstrapServers,
                                         AdminClient adminClient) throws Exception {
        setup(topicService, bootstrapServers, adminClient);
        // Attempt to query metrics by client id for consumer-1 in group1
        ETELatencyMetrics metrics = service.getConsumerMetricsByClientId("topic1", "group1", "consumer-1",
                TimeSpan.from(null, 1551398400000L, 1551398700000L), AggregationGranularity.THIRTY_SECS);
        Assertions.assertEquals("topic1", metrics.topic());
        // consumer-1's records in this window are all on partition 0; its partition 1 record is
        // keyed 1551402000, outside the window.
        Assertions.assertEquals(new HashSet<>(Arrays.asList(0)), metrics.partitions());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("consumer-1")), metrics.clients());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("group1")), metrics.groups());
        // Three keys, 1551398400, 1551398460 and 1551398640, all from consumer-1's partition 0
        // record; the produced counts below are partition 0's production at the same keys.
        Assertions.assertEquals(3, metrics.latencyCountsBySecond().size());
        Assertions.assertTrue(metrics.latencyCountsBySecond().containsKey(1551398400L));
        Assertions.assertEquals(10, metrics.latencyCountsBySecond().get(1551398400L).consumed());
        Assertions.assertEquals(10, metrics.latencyCountsBySecond().get(1551398400L).produced());
        Assertions.assertEquals(5, metrics.latencyCountsBySecond().get(1551398460L).consumed());
        Assertions.assertEquals(20, metrics.latencyCountsBySecond().get(1551398460L).produced());
        Assertions.assertEquals(30, metrics.latencyCountsBySecond().get(1551398640L).consumed());
        Assertions.assertEquals(50, metrics.latencyCountsBySecond().get(1551398640L).produced());
        // Attempt to query metrics by client id for consumer-2 in group1
        metrics = service.getConsumerMetricsByClientId("topic1", "group1", "consumer-2",
                TimeSpan.from(null, 1551398400000L, 1551398700000L), AggregationGranularity.THIRTY_SECS);
        Assertions.assertEquals(new HashSet<>(Arrays.asList(0)), metrics.partitions());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("consumer-2")), metrics.clients());
        // Only key 1551398670 exists for consumer-2. No production is seeded at that key, so
        // produced is 0 while the bucket itself is still present.
        Assertions.assertEquals(1, metrics.latencyCountsBySecond().size());
        Assertions.assertEquals(23, metrics.latencyCountsBySecond().get(1551398670L).consumed());
        Assertions.assertEquals(0, metrics.latencyCountsBySecond().get(1551398670L).produced());
        // Attempt to query metrics by client id for consumer-1 in group1 and FIFTEEN_MINUTE granularity
        metrics = service.getConsumerMetricsByClientId("topic1", "group1", "consumer-1",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.FIFTEEN_MINUTE);
        Assertions.assertEquals(new HashSet<>(Arrays.asList(0)), metrics.partitions());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("consumer-1")), metrics.clients());
        // 45 = 10 + 5 + 30 from consumer-1; produced 80 is all of partition 0's production, 10 +
        // 20 + 50.
        Assertions.assertEquals(45, metrics.latencyCountsBySecond().get(1551398400L).consumed());
        Assertions.assertEquals(80, metrics.latencyCountsBySecond().get(1551398400L).produced());
        // Attempt to query metrics by client id for consumer-3 in group1 and FIFTEEN_MINUTE granularity
        metrics = service.getConsumerMetricsByClientId("topic1", "group1", "consumer-3",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.FIFTEEN_MINUTE);
        // consumer-3's three early keys all fall inside one fifteen-minute bucket and merge into
        // it: 30 + 30 + 75 = 135.
        Assertions.assertEquals(1, metrics.latencyCountsBySecond().size());
        Assertions.assertEquals(135, metrics.latencyCountsBySecond().get(1551398400L).consumed());
        // Attempt to query metrics by client id for consumer-3 in group1 and THIRTY_SECS granularity
        metrics = service.getConsumerMetricsByClientId("topic1", "group1", "consumer-3",
                TimeSpan.from(null, 1551402000000L, 1551402300000L), AggregationGranularity.THIRTY_SECS);
        // consumer-3's later record is keyed 1551402000, the lower bound of this window, and the
        // bucket is expected to be present.
        Assertions.assertNotNull(metrics.latencyCountsBySecond().get(1551402000L));
        Assertions.assertEquals(35, metrics.latencyCountsBySecond().get(1551402000L).consumed());
        // The values come straight from the single record (35, 120000, 1000, 200000).
        Assertions.assertEquals(1000L, metrics.latencyCountsBySecond().get(1551402000L).minLatency());
        Assertions.assertEquals(120000L, metrics.latencyCountsBySecond().get(1551402000L).maxLatency());
        Assertions.assertEquals(200000L, metrics.latencyCountsBySecond().get(1551402000L).totalLatencySum());
        // Attempt to query metrics by client id for consumer-1 in group1 and THIRTY_SECS granularity
        metrics = service.getConsumerMetricsByClientId("topic1", "group1", "consumer-1",
                TimeSpan.from(null, 1551402000000L, 1551402300000L), AggregationGranularity.THIRTY_SECS);
        Assertions.assertNotNull(metrics.latencyCountsBySecond().get(1551402000L));
        // Two records merge here: partition 1 (10, 150000, 10000, 200000) and partition 0 (1,
        // 1000, 1000, 1000). That gives count 11, minimum 1000, maximum 150000 and sum 201000.
        Assertions.assertEquals(11, metrics.latencyCountsBySecond().get(1551402000L).consumed());
        Assertions.assertEquals(1000L, metrics.latencyCountsBySecond().get(1551402000L).minLatency());
        Assertions.assertEquals(150000L, metrics.latencyCountsBySecond().get(1551402000L).maxLatency());
        Assertions.assertEquals(201000L, metrics.latencyCountsBySecond().get(1551402000L).totalLatencySum());
        // Both partitions appear because consumer-1 has a record on each in this window.
        Assertions.assertEquals(new HashSet<>(Arrays.asList(0, 1)), metrics.partitions());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("consumer-1")), metrics.clients());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("group1")), metrics.groups());
        // Attempt to query metrics by client id for consumer-5 in group1 and THIRTY_SECS granularity
        metrics = service.getConsumerMetricsByClientId("topic1", "group1", "consumer-5",
                TimeSpan.from(null, 1551402000000L, 1551402300000L), AggregationGranularity.THIRTY_SECS);
        // No seeded record names consumer-5.
        Assertions.assertTrue(metrics.latencyCountsBySecond().isEmpty());
        // Attempt to query metrics by client id for consumer-1 in group2 and THIRTY_SECS granularity
        metrics = service.getConsumerMetricsByClientId("topic1", "group2", "consumer-1",
                TimeSpan.from(null, 1551402000000L, 1551402300000L), AggregationGranularity.THIRTY_SECS);
        // group2's only record for consumer-1 is at 1551398460, outside this window, so no bucket
        // is returned.
        Assertions.assertTrue(metrics.latencyCountsBySecond().isEmpty());
        // Attempt a query with non-existent topic
        metrics = service.getConsumerMetricsByClientId("non-existent-topic", "group", "client-1",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.THIRTY_SECS);
        Assertions.assertEquals("non-existent-topic", metrics.topic());
        Assertions.assertTrue(metrics.latencyCountsBySecond().isEmpty());
        Assertions.assertTrue(metrics.partitions().isEmpty());
        Assertions.assertTrue(metrics.getAvailGroups().isEmpty());
        Assertions.assertTrue(metrics.getAvailClients().isEmpty());
        Assertions.assertTrue(metrics.getAvailPartitions().isEmpty());
    }

    /**
     * Partition-level queries within group1: partition 0 at fifteen minutes, partition 1 at thirty
     * seconds, then a missing topic.
     */
    @TestTemplate
    public void queryMetricsByPartitionTest(TopicManagementService topicService,
                                           String bootstrapServers,
                                           AdminClient adminClient) throws Exception {
        setup(topicService, bootstrapServers, adminClient);
        // Attempt to query metrics for topic1, partition 0 in group1 and FIFTEEN_MINUTE granularity
        ETELatencyMetrics metrics = service.getConsumerMetricsByPartition("topic1", 0, "group1",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.FIFTEEN_MINUTE);
        // 68 = 45 from consumer-1 + 23 from consumer-2, the two clients with records on partition
        // 0 in this hour.
        Assertions.assertEquals(68, metrics.latencyCountsBySecond().get(1551398400L).consumed());
        Assertions.assertEquals(7000L, metrics.latencyCountsBySecond().get(1551398400L).minLatency());
        Assertions.assertEquals(120000L, metrics.latencyCountsBySecond().get(1551398400L).maxLatency());
        // 10294 = (550000 + 150000) / 68 = 700000 / 68, truncated.
        Assertions.assertEquals(10294L, metrics.latencyCountsBySecond().get(1551398400L).avgLatency());
        Assertions.assertEquals(80, metrics.latencyCountsBySecond().get(1551398400L).produced());
        // consumer-3 is absent because its records are all on partition 1.
        Assertions.assertEquals(new HashSet<>(Arrays.asList("consumer-1", "consumer-2")), metrics.clients());
        Assertions.assertEquals(new HashSet<>(Arrays.asList(0)), metrics.partitions());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("group1")), metrics.groups());
        // Attempt to query metrics for topic1, partition 1 in group1 and THIRTY_SECS granularity
        metrics = service.getConsumerMetricsByPartition("topic1", 1, "group1",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.THIRTY_SECS);
        // Before 1551402000 only consumer-3 has partition 1 records, and each key holds one
        // record. Consumed, minimum and maximum therefore copy that record, and produced copies
        // partition 1's production at the same key.
        Assertions.assertEquals(30, metrics.latencyCountsBySecond().get(1551398460L).consumed());
        Assertions.assertEquals(10000L, metrics.latencyCountsBySecond().get(1551398460L).minLatency());
        Assertions.assertEquals(110000L, metrics.latencyCountsBySecond().get(1551398460L).maxLatency());
        // 6666 = 200000 / 30, truncated.
        Assertions.assertEquals(6666L, metrics.latencyCountsBySecond().get(1551398460L).avgLatency());
        Assertions.assertEquals(30, metrics.latencyCountsBySecond().get(1551398460L).produced());
        Assertions.assertEquals(30, metrics.latencyCountsBySecond().get(1551398520L).consumed());
        Assertions.assertEquals(10000L, metrics.latencyCountsBySecond().get(1551398520L).minLatency());
        Assertions.assertEquals(120000L, metrics.latencyCountsBySecond().get(1551398520L).maxLatency());
        Assertions.assertEquals(6666L, metrics.latencyCountsBySecond().get(1551398520L).avgLatency());
        Assertions.assertEquals(30, metrics.latencyCountsBySecond().get(1551398520L).produced());
        // The key 1551398700 lies inside this hour-long window, unlike 1551402000, which holds
        // consumer-1's and consumer-3's later partition 1 records.
        Assertions.assertEquals(75, metrics.latencyCountsBySecond().get(1551398700L).consumed());
        Assertions.assertEquals(10000L, metrics.latencyCountsBySecond().get(1551398700L).minLatency());
        Assertions.assertEquals(120000L, metrics.latencyCountsBySecond().get(1551398700L).maxLatency());
        // 2666 = 200000 / 75, truncated.
        Assertions.assertEquals(2666L, metrics.latencyCountsBySecond().get(1551398700L).avgLatency());
        Assertions.assertEquals(75, metrics.latencyCountsBySecond().get(1551398700L).produced());
        // Attempt to query metrics for non-existent topic
        metrics = service.getConsumerMetricsByPartition("non-existent-topic", 0, "group",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.THIRTY_SECS);
        Assertions.assertEquals("non-existent-topic", metrics.topic());
        Assertions.assertTrue(metrics.latencyCountsBySecond().isEmpty());
        Assertions.assertTrue(metrics.clients().isEmpty());
        Assertions.assertTrue(metrics.getAvailGroups().isEmpty());
        Assertions.assertTrue(metrics.getAvailClients().isEmpty());
        Assertions.assertTrue(metrics.getAvailPartitions().isEmpty());

    }

    /**
     * Client-and-partition queries: a pair with data, a client on a partition it never used, a
     * partition the topic lacks, and a missing topic.
     */
    @TestTemplate
    public void queryMetricsByClientPartitionTest(TopicManagementService topicService,
                                                  String bootstrapServers,
                                                  AdminClient adminClient) throws Exception {
        setup(topicService, bootstrapServers, adminClient);
        // Attempt to query metrics for topic1, partition0, client "consumer-1" in group1 and FIFTEEN_MINUTE granularity
        ETELatencyMetrics metrics = service.getConsumerMetricsByClientPartition("topic1", 0, "group1", "consumer-1",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.FIFTEEN_MINUTE);
        // This matches consumer-1's client query because all of its in-window records are on
        // partition 0: 45 consumed with latency sum 550000.
        Assertions.assertEquals(45, metrics.latencyCountsBySecond().get(1551398400L).consumed());
        Assertions.assertEquals(7000L, metrics.latencyCountsBySecond().get(1551398400L).minLatency());
        Assertions.assertEquals(120000L, metrics.latencyCountsBySecond().get(1551398400L).maxLatency());
        // 12222 = 550000 / 45, truncated.
        Assertions.assertEquals(12222L, metrics.latencyCountsBySecond().get(1551398400L).avgLatency());
        Assertions.assertEquals(80, metrics.latencyCountsBySecond().get(1551398400L).produced());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("consumer-1")), metrics.clients());
        Assertions.assertEquals(new HashSet<>(Arrays.asList(0)), metrics.partitions());
        Assertions.assertEquals(new HashSet<>(Arrays.asList("group1")), metrics.groups());
        // Attempt to query metrics for topic1, partition0, client "consumer-3" in group1 and FIFTEEN_MINUTE granularity
        metrics = service.getConsumerMetricsByClientPartition("topic1", 0, "group1", "consumer-3",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.FIFTEEN_MINUTE);
        // consumer-3 has records only on partition 1, so no bucket exists for partition 0.
        Assertions.assertEquals(null, metrics.latencyCountsBySecond().get(1551398400L));
        // Attempt to query metrics for topic1, partition7, client "consumer-1" in group1 and FIFTEEN_MINUTE granularity
        metrics = service.getConsumerMetricsByClientPartition("topic1", 7, "group1", "consumer-1",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.FIFTEEN_MINUTE);
        // topic1 has partitions 0 to 2, and nothing is seeded for partition 7.
        Assertions.assertEquals(null, metrics.latencyCountsBySecond().get(1551398400L));
        // Attempt to query metrics for non-existent topic
        metrics = service.getConsumerMetricsByClientPartition("non-existent-topic", 0, "group", "client-1",
                TimeSpan.from(null, 1551398400000L, 1551402000000L), AggregationGranularity.THIRTY_SECS);
        Assertions.assertEquals("non-existent-topic", metrics.topic());
        Assertions.assertTrue(metrics.latencyCountsBySecond().isEmpty());
    }


    /**
     * group1 and group2 both return the same three assignments for topic1, and
     * consumerGroups(active, topic1) lists group1, group2 and group3. Any other arguments get
     * Mockito's default answer: null for consumerGroup and an empty collection for consumerGroups.
     */
    ConsumerGroupManagementService getMockConsumerGroupManagementService() {
        ConsumerGroupManagementService consumerGroupManagementService = Mockito.mock(ConsumerGroupManagementService.class);
        // Double-brace initialisation creates an anonymous HashMap subclass. Keys 1 to 3 each hold
        // one assignment that repeats consumer-N in two of its string arguments.
        Map<Integer, PartitionAssignment> partitionAssignmentMap = new HashMap<Integer, PartitionAssignment>() {{
            put(1, new PartitionAssignment(0L, 0L, 0L, "consumer-1", "consumer-1", "", 1L));
            put(2, new PartitionAssignment(0L, 0L, 0L, "consumer-2", "consumer-2", "", 1L));
            put(3, new PartitionAssignment(0L, 0L, 0L, "consumer-3", "consumer-3", "", 1L));
        }};
        // The same map instance backs both group1 and group2.
        Mockito.when(consumerGroupManagementService.consumerGroup("group1"))
                .thenReturn(new ConsumerGroupInfo("id", "state", new HashMap<String, Map<Integer, PartitionAssignment>>() {{
                    put("topic1", partitionAssignmentMap);
                }}, true));
        Mockito.when(consumerGroupManagementService.consumerGroup("group2"))
                .thenReturn(new ConsumerGroupInfo("id", "state", new HashMap<String, Map<Integer, PartitionAssignment>>() {{
                    put("topic1", partitionAssignmentMap);
                }}, true));

        // These two-argument infos feed only the consumerGroups stub below.
        ConsumerGroupInfo consumerGroupInfo1 = new ConsumerGroupInfo("group1", "active");
        ConsumerGroupInfo consumerGroupInfo2 = new ConsumerGroupInfo("group2", "active");
        ConsumerGroupInfo consumerGroupInfo3 = new ConsumerGroupInfo("group3", "active");
        Mockito.when(consumerGroupManagementService.consumerGroups(ClientState.active,"topic1"))
                .thenReturn(new HashSet<ConsumerGroupInfo>(Arrays.asList(consumerGroupInfo1, consumerGroupInfo2,
                        consumerGroupInfo3)));
        return consumerGroupManagementService;
    }

    /**
     * Writes two producer-metrics records, one for each of topic1's partitions 0 and 1, each
     * mapping bucket keys in epoch seconds to a count. Both go to partition 0 of
     * __smm_producer_metrics with key topic1 and a millisecond record timestamp.
     */
    void generateProducerMetrics(String bootstrapServers) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", bootstrapServers);
        // Keys use the plain string serializer, and values use the monitoring serde's
        // producer-metrics serializer.
        properties.put("value.serializer", MonitoringProducerMetricsSerde.ProducerMetricsSerializer.class.getName());
        properties.put("key.serializer", StringSerializer.class.getName());
        KafkaProducer<String, MonitoringProducerMetrics> producer = new KafkaProducer<>(properties);
        producer.send(new ProducerRecord<String, MonitoringProducerMetrics>("__smm_producer_metrics", 0,
                1551398700030L, "topic1", new MonitoringProducerMetrics("topic1", 0, new HashMap<Long,
                AtomicInteger>() {{
            // Partition 0 totals 80 (10 + 20 + 50).
            put(1551398400L, new AtomicInteger(10));
            put(1551398460L, new AtomicInteger(20));
            put(1551398640L, new AtomicInteger(50));
        }})));
        producer.send(new ProducerRecord<String, MonitoringProducerMetrics>("__smm_producer_metrics", 0,
                1551398700030L, "topic1",  new MonitoringProducerMetrics("topic1", 1, new HashMap<Long,
                AtomicInteger>() {{
            // Partition 1 totals 135 (30 + 30 + 75). The keys are listed out of order, which a
            // HashMap ignores.
            put(1551398520L, new AtomicInteger(30));
            put(1551398460L, new AtomicInteger(30));
            put(1551398700L, new AtomicInteger(75));
        }})));
        // close blocks until the earlier sends complete, so nothing is left buffered when setup
        // continues.
        producer.close();
    }


    /**
     * Writes seven consumer-metrics records to partition 0 of __smm_consumer_metrics. Three are
     * early group1 records, three are group1 records keyed 1551402000, and one belongs to group2.
     * Each record names topic, partition, group and client and maps bucket keys to LatencyRecords.
     */
    void generateConsumerMetrics(String bootstrapServers) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", bootstrapServers);
        properties.put("value.serializer", MonitoringConsumerMetricsSerde.ConsumerMetricsSerializer.class.getName());
        properties.put("key.serializer", StringSerializer.class.getName());
        KafkaProducer<String, MonitoringConsumerMetrics> producer = new KafkaProducer<>(properties);
        producer.send(new ProducerRecord<String, MonitoringConsumerMetrics>("__smm_consumer_metrics", 0,
                1551398703000L, "topic1", new MonitoringConsumerMetrics("topic1", 0, "group1", "consumer-1",
                new HashMap<Long, MonitoringConsumerMetrics.LatencyRecord>() {{
                    // consumer-1 on partition 0 has counts 10 + 5 + 30 = 45 and sums 200000 +
                    // 150000 + 200000 = 550000, with its lowest minimum, 7000, at 1551398640.
                    put(1551398400L, new MonitoringConsumerMetrics.LatencyRecord(10, 120000L, 10000L, 200000L));
                    put(1551398460L, new MonitoringConsumerMetrics.LatencyRecord(5, 70000L, 11000L, 150000L));
                    put(1551398640L, new MonitoringConsumerMetrics.LatencyRecord(30, 120000L, 7000L, 200000L));
                }})));

        producer.send(new ProducerRecord<String, MonitoringConsumerMetrics>("__smm_consumer_metrics", 0,
                1551398703000L, "topic1", new MonitoringConsumerMetrics("topic1", 0, "group1", "consumer-2",
                new HashMap<Long, MonitoringConsumerMetrics.LatencyRecord>() {{
                    // consumer-2's only key, 1551398670, has no matching producer entry.
                    put(1551398670L, new MonitoringConsumerMetrics.LatencyRecord(23, 70000L, 11000L, 150000L));
                }})));

        producer.send(new ProducerRecord<String, MonitoringConsumerMetrics>("__smm_consumer_metrics", 0,
                1551398703000L, "topic1", new MonitoringConsumerMetrics("topic1", 1, "group1", "consumer-3",
                new HashMap<Long, MonitoringConsumerMetrics.LatencyRecord>() {{
                    // consumer-3 on partition 1 has counts 30 + 30 + 75 = 135 and sums totalling
                    // 600000.
                    put(1551398520L, new MonitoringConsumerMetrics.LatencyRecord(30, 120000L, 10000L, 200000L));
                    put(1551398460L, new MonitoringConsumerMetrics.LatencyRecord(30, 110000L, 10000L, 200000L));
                    put(1551398700L, new MonitoringConsumerMetrics.LatencyRecord(75, 120000L, 10000L, 200000L));
                }})));

        // The later records carry record timestamp 1551402030000 and bucket key 1551402000, 3600 s
        // after the earliest key. They fall outside the first fifteen-minute bucket, and the
        // hour-long queries leave them out.
        producer.send(new ProducerRecord<>("__smm_consumer_metrics", 0,
                1551402030000L, "topic1", new MonitoringConsumerMetrics("topic1", 1, "group1",
                "consumer-3",
                new HashMap<Long, MonitoringConsumerMetrics.LatencyRecord>() {{
                    put(1551402000L, new MonitoringConsumerMetrics.LatencyRecord(35, 120000L, 1000L, 200000L));
                }})));

        // This partition 1 record is what makes consumer-1's later-window partitions {0, 1}.
        producer.send(new ProducerRecord<>("__smm_consumer_metrics", 0,
                1551402030000L, "topic1", new MonitoringConsumerMetrics("topic1", 1, "group1",
                "consumer-1",
                new HashMap<Long, MonitoringConsumerMetrics.LatencyRecord>() {{
                    put(1551402000L, new MonitoringConsumerMetrics.LatencyRecord(10, 150000L, 10000L, 200000L));
                }})));


        producer.send(new ProducerRecord<>("__smm_consumer_metrics", 0,
                1551402030000L, "topic1", new MonitoringConsumerMetrics("topic1", 0, "group1",
                "consumer-1",
                new HashMap<Long, MonitoringConsumerMetrics.LatencyRecord>() {{
                    // A single-message record whose minimum of 1000 brings consumer-1's merged
                    // minimum in the later window down to 1000.
                    put(1551402000L, new MonitoringConsumerMetrics.LatencyRecord(1, 1000L, 1000L, 1000L));
                }})));


        // group2's only record, on partition 0 with count 3. Its record timestamp is the later
        // one, but its bucket key 1551398460 is early, so it lands in the early windows.
        producer.send(new ProducerRecord<>("__smm_consumer_metrics", 0,
                1551402030000L, "topic1", new MonitoringConsumerMetrics("topic1", 0, "group2",
                "consumer-1",
                new HashMap<Long, MonitoringConsumerMetrics.LatencyRecord>() {{
                    put(1551398460L, new MonitoringConsumerMetrics.LatencyRecord(3, 2000L, 8000L, 15000L));
                }})));


        producer.close();
    }


}
