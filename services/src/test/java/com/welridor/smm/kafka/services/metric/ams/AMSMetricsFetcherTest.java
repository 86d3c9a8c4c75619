/*
 * Tests how AMSMetricsFetcher renders metric descriptors as AMS metric name strings and parses
 * them back, and how it rejects malformed names. setUp builds one shared fetcher over mocked topic
 * and consumer-group services. They report three topics, one group, five partitions per topic and
 * one client id per topic. The round-trip tests get a descriptor from the fetcher's supplier,
 * render it with the static getAMSMetricName, and require getMetricDescriptorFromAMSName to return
 * an equal descriptor. The failure tests pin the exact IllegalArgumentException messages.
 */
package com.welridor.smm.kafka.services.metric.ams;

import com.welridor.smm.kafka.services.clients.ConsumerGroupsService;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class AMSMetricsFetcherTest {

  private static AMSMetricsFetcher fetcher;
  private static final Set<String> topicNames = new HashSet<>();
  private static final String groupName = "itunes.service";
  private static final Set<String> groupClientIds = new HashSet<>();
  private static final int numPartitions = 5;

  /**
   * Two of the topic names contain periods, the same character that separates parts of an AMS
   * name. That makes them useful for checking how tag values with periods are parsed back.
   */
  @BeforeAll
  static void setUp() {
    topicNames.addAll(Arrays.asList("hello.world", "ear_phone", "apple.music"));
    TopicManagementService topicManagementService = Mockito.mock(TopicManagementService.class);
    Mockito.when(topicManagementService.allTopicNames()).thenReturn(topicNames);

    Map<String, Map<Integer, PartitionAssignment>>
        assignments
    = new HashMap<>();
    for (String topicName : topicNames) {
      String clientId = "consumer." + topicName;
      // The random suffix makes each consumer id unique per run, while clientId stays predictable.
      // That lets the period test rebuild tags from groupClientIds.
      String consumerId = clientId + "-" + UUID.randomUUID();
      groupClientIds.add(clientId);
      for (int partition = 0; partition < numPartitions; partition++) {
        // The zero offsets and host do not matter here; only topic, partition, consumer id and
        // client id feed the assignment map.
        PartitionAssignment assignment =
            new PartitionAssignment(
                0L, 0L, 0L, consumerId, clientId, "localhost", System.currentTimeMillis());
        assignments
            .computeIfAbsent(topicName, x -> new HashMap<>())
            .put(partition, assignment);
      }
    }
    ConsumerGroupInfo groupInfo =
        new ConsumerGroupInfo(groupName, "Stable", assignments, true);
    ConsumerGroupsService groupsService = Mockito.mock(ConsumerGroupsService.class);
    Mockito.when(groupsService.getGroupNames())
           .thenReturn(Collections.singleton(groupName));
    Mockito.when(groupsService.getConsumerGroup(groupName))
           .thenReturn(groupInfo);

    fetcher = new AMSMetricsFetcher(
        topicManagementService, groupsService);
  }

  @Test
  void testDescriptorMatchesWithAMSName() {
    MetricDescriptorSupplier supplier = fetcher.getMetricDescriptorSupplier();
    MetricDescriptor metricDescriptor = supplier.brokerBytesInCount();
    // A broker-level count renders as the plain dotted JMX-style name with no topic tag and no
    // aggregation suffix.
    String amsName = AMSMetricsFetcher.getAMSMetricName(metricDescriptor);
    Assertions.assertEquals("kafka.server.BrokerTopicMetrics.BytesInPerSec.count", amsName);
    Assertions.assertEquals(metricDescriptor, fetcher.getMetricDescriptorFromAMSName(amsName));

    metricDescriptor = supplier.clusterBytesInAvg();
    amsName = AMSMetricsFetcher.getAMSMetricName(metricDescriptor);
    Assertions.assertEquals(
        "kafka.server.BrokerTopicMetrics.BytesInPerSec.count._avg", amsName);
    Assertions.assertEquals(metricDescriptor, fetcher.getMetricDescriptorFromAMSName(amsName));

    metricDescriptor = supplier.brokerBytesInDiff();
    amsName = AMSMetricsFetcher.getAMSMetricName(metricDescriptor);
    Assertions.assertEquals(
        "kafka.server.BrokerTopicMetrics.BytesInPerSec.count._diff", amsName);
    Assertions.assertEquals(metricDescriptor, fetcher.getMetricDescriptorFromAMSName(amsName));

    metricDescriptor = supplier.clusterBytesInDiff();
    amsName = AMSMetricsFetcher.getAMSMetricName(metricDescriptor);
    // Suffixes stack in order. Cluster diff adds ._sum before ._diff, while broker diff adds only
    // ._diff and cluster average adds ._avg.
    Assertions.assertEquals(
        "kafka.server.BrokerTopicMetrics.BytesInPerSec.count._sum._diff", amsName);
    Assertions.assertEquals(metricDescriptor, fetcher.getMetricDescriptorFromAMSName(amsName));

    metricDescriptor =
        supplier.topicBytesInDiff(Collections.singletonMap("topic", "MY-TOPIC"));
    amsName = AMSMetricsFetcher.getAMSMetricName(metricDescriptor);
    Assertions.assertEquals(
        "kafka.server.BrokerTopicMetrics.BytesInPerSec.topic.MY-TOPIC.count._sum._diff", amsName);
    Assertions.assertEquals(metricDescriptor, fetcher.getMetricDescriptorFromAMSName(amsName));

    // The wildcard % is kept literally as the topic tag value and must still round-trip to an
    // equal descriptor.
    metricDescriptor = supplier.topicBytesInDiff(Collections.singletonMap("topic", "%"));
    amsName = AMSMetricsFetcher.getAMSMetricName(metricDescriptor);
    Assertions.assertEquals(
        "kafka.server.BrokerTopicMetrics.BytesInPerSec.topic.%.count._sum._diff", amsName);
    Assertions.assertEquals(metricDescriptor, fetcher.getMetricDescriptorFromAMSName(amsName));

    // Host metrics such as cpu_idle use the bare name with no dotted prefix.
    metricDescriptor = supplier.cpuIdle();
    amsName = AMSMetricsFetcher.getAMSMetricName(metricDescriptor);
    Assertions.assertEquals("cpu_idle", amsName);
    Assertions.assertEquals(metricDescriptor, fetcher.getMetricDescriptorFromAMSName(amsName));
  }

  @Test
  void testDescriptorMatchesWithAMSNameWithPeriod() {
    Random random = new Random();
    for (String clientId : groupClientIds) {
      // Everything after the first period is the topic. For example, consumer.hello.world yields
      // hello.world, which itself contains a period.
      String topic = clientId.substring(clientId.indexOf(".") + 1);
      // nextInt(numPartitions) returns 0 to 4, matching the partitions stubbed in setUp.
      String partition = String.valueOf(Math.abs(random.nextInt(numPartitions)));
      Map<String, String> queryTags = new HashMap<>();
      queryTags.put("clientId", clientId);
      queryTags.put("group", groupName);
      queryTags.put("partition", partition);
      queryTags.put("topic", topic);

      MetricDescriptor expectedDescriptor = fetcher.getMetricDescriptorSupplier()
                                                   .partitionLag(queryTags);
      String amsMetricName = AMSMetricsFetcher.getAMSMetricName(expectedDescriptor);
      MetricDescriptor actualDescriptor = fetcher.getMetricDescriptorFromAMSName(amsMetricName);
      Assertions.assertEquals(expectedDescriptor, actualDescriptor);
    }
  }

  @Test
  void shouldThrowExceptionWhenSpecialCharactersUsedInAMSName() {
    // The values here contain periods and hyphens and do not match the stubbed topics or group.
    // The expected message shows the parser reaching the token 1 where it expects a tag key.
    String amsName = "kafka.server.ConsumerGroupMetrics.Lag"
        + ".clientId.-"
        + ".group.zkexporter"
        + ".group.partition.1"
        + ".topic.my.topic.hello"
        + ".raw-truck_events_avro";
    try {
      fetcher.getMetricDescriptorFromAMSName(amsName);
      Assertions.fail("should have thrown an IllegalArgumentException");
    } catch (IllegalArgumentException ex) {
      Assertions.assertEquals("Resolved tag : 1 is not one of the expected tags.",
          ex.getMessage());
    }
  }

  @Test
  void shouldThrowExceptionWhenKeyValuePairIsNotFormed() {
    // The group value hello.world contains a period and is not the stubbed group name. The
    // expected message is the one for tags that do not come in key/value pairs.
    String amsName = "kafka.server.ConsumerGroupMetrics.Lag"
        + ".group.hello.world";
    try {
      fetcher.getMetricDescriptorFromAMSName(amsName);
      Assertions.fail("should have thrown an IllegalArgumentException");
    } catch (IllegalArgumentException ex) {
      Assertions.assertEquals("Metric keyValue tags needs to be specified in pairs.",
          ex.getMessage());
    }
  }
}
