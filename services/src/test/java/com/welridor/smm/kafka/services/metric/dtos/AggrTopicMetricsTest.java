/*
 * A parameterized test builds a topic with a given number of partitions, all on one node, and
 * pairs it with empty topic metrics and a topic summary. It adds one consumer group whose
 * assignment covers a possibly larger number of partitions, each at offset 100. The test then
 * checks what AggrTopicMetrics.from produces: zero traffic counters, summary fields copied into
 * the aggregated topic info, no producers, and a single group lag.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartitionInfo;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AggrTopicMetricsTest {
  @ParameterizedTest //numPartitions, numConsumerPartitions, testcase
  @CsvSource({
      "10, 10, All the partitions assigned to a consumer group exists now",
      "10, 100, Not all the partitions assigned to a consumer group exists now"
  })
  void shouldReturnValidResponse(int numPartitions, int numConsumerAssignedPartitions, String testcaseName) {
    // One node serves as leader, sole replica and sole in-sync replica for every partition.
    final Node node = new Node(0, "localhost", 9092);
    final String topicName = "sample";
    // One day in milliseconds, 86,400,000.
    final Long retentionMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    final boolean isInternal = false;
    List<TopicPartitionInfo> partitionInfos = new ArrayList<>();
    for(int i=0; i< numPartitions; i++) {
      partitionInfos.add(new TopicPartitionInfo(i, node, Collections.singletonList(node),
              Collections.singletonList(node)));
    }
    // The description uses the same name as topicName, which the first assertion checks.
    TopicDescription topicDescription = new TopicDescription("sample", false, partitionInfos);
    TopicInfo topicInfo = TopicInfo.from(topicDescription);

    // With empty metrics, the bytes in/out and messages in counters are expected to be zero, and
    // no partition metrics are expected.
    final TopicMetrics topicMetrics = TopicMetrics.EMPTY;
    TopicSummary topicSummary = new TopicSummary((short)1, numPartitions, 1 ,0f, 0f, false);

    //Consumer group information

    final Long currentOffset = 100L;

    // Maps topic name to partition number to assignment; all entries sit under topic "sample".
    final Map<String, Map<Integer, PartitionAssignment>> consumerAssignment = new HashMap<>();
    for (int partition = 0; partition < numConsumerAssignedPartitions; partition++) {
      // Each partition number is distinct, so every loop pass adds exactly one assignment. The
      // random UUID makes each consumer id unique.
      consumerAssignment.computeIfAbsent("sample", k-> new HashMap<>())
              .computeIfAbsent(partition,
                      k->new PartitionAssignment(currentOffset, 500L, currentOffset + 500,  "clientId-0-" + UUID.randomUUID(), "clientId-0", "localhost", System.currentTimeMillis()));
    }

    final String groupId = "my.group";
    // The group id literal must equal groupId for the assertion on the lag entry.
    final ConsumerGroupInfo consumerGroupInfo = new ConsumerGroupInfo("my.group", "stable", consumerAssignment, false);
    Collection<ConsumerGroupInfo> consumerGroups = Collections.singleton(consumerGroupInfo);
    AggrTopicMetrics actual =
            AggrTopicMetrics.from(topicInfo,
                    topicMetrics,
                    Collections.emptyList(),
                    retentionMs,
                    topicSummary,
                    consumerGroups,
                    false);

    // These summary fields are expected to pass through unchanged into the aggregated topic info.
    Assertions.assertEquals(topicName, actual.getAggrTopicInfo().getTopicName());
    Assertions.assertEquals(Long.valueOf(0), actual.getBytesIn());
    Assertions.assertEquals(Long.valueOf(0), actual.getBytesOut());
    Assertions.assertEquals(Long.valueOf(0), actual.getMessagesIn());
    Assertions.assertEquals(0, actual.getPartitionMetrics().size());
    Assertions.assertEquals(retentionMs, actual.getAggrTopicInfo().getRetentionMs());
    Assertions.assertEquals(topicSummary.isInternal(), actual.getAggrTopicInfo().getInternal());
    Assertions.assertEquals(topicSummary.getNumOfBrokersForTopic(), actual.getAggrTopicInfo().getNumOfBrokersForTopic());
    Assertions.assertEquals(topicSummary.getNumOfPartitions(), actual.getAggrTopicInfo().getNumOfPartitions());
    Assertions.assertEquals(topicSummary.getNumOfReplicas(), actual.getAggrTopicInfo().getNumOfReplicas());
    Assertions.assertEquals(topicSummary.getPreferredReplicasPercent(), actual.getAggrTopicInfo().getPreferredReplicasPercent());
    Assertions.assertEquals(topicSummary.getUnderReplicatedPercent(), actual.getAggrTopicInfo().getUnderReplicatedPercent());

    final List<ConsumerGroupLag> consumerGroupToLag = actual.getConsumerGroupToLag();
    Assertions.assertEquals(1, consumerGroupToLag.size());
    Assertions.assertEquals(consumerGroupToLag.get(0).getGroupId(), groupId);
    // Expected lag is 100 per assigned partition: 1000 for 10 partitions and 10000 for 100. In the
    // second case, 90 of the assigned partitions are absent from the topic, yet they still count
    // toward the lag.
    Assertions.assertEquals(currentOffset*numConsumerAssignedPartitions, consumerGroupToLag.get(0).getLag());

    // No producer data was given, so the producer map is empty.
    Assertions.assertEquals(0, actual.getProducerToMessages().size());
  }
}
