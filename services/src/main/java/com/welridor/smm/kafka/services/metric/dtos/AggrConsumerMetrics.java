/*
 * Builds per-consumer-group metric summaries for JSON output from group assignment data, topic
 * metadata and producer counters. Each group's partition assignments are restricted to topics
 * present in the supplied topic map. Lag and committed offsets are summed across those partitions,
 * and the leader brokers of the consumed partitions are gathered per topic. Producer message
 * counts for the same topics are totalled per client id. The list overload narrows the topic map
 * per group before delegating to the single-group overload, so both paths apply the same topic
 * filter, and the static helpers share no state.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lombok generates the accessors, equals, hashCode and both constructors; the all-args constructor
 * takes the fields in declaration order, which the final return of the single-group builder relies
 * on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public final class AggrConsumerMetrics {
    /**
     * Sum of lag over every assigned partition of the topics kept by the topic filter; 0 when no
     * topic matches.
     */
    @JsonProperty
    private Long groupLag;
    /**
     * Sum of committed offsets over the same partitions as the lag, also 0 when nothing matches.
     */
    @JsonProperty
    private Long groupCommittedOffset;
    @JsonProperty
    private GroupInfo groupInfo;
    @JsonProperty
    private Set<ConsumedTopic> consumedTopics;
    /**
     * Holds only clients that produced to at least one topic in the filtered topic map.
     */
    @JsonProperty
    private Map<String, Long> producerClientIdToMessagesOut;

    /**
     * Returns one summary per group in the collection's stream order; topics the group has no
     * assignments for are dropped first, so each group's producer counts cover only topics that
     * group consumes.
     */
    public static List<AggrConsumerMetrics> from(
            Collection<ConsumerGroupInfo> groupInfos,
            Map<String, TopicInfo> topicInfos,
            Collection<ProducerMetrics> producerMetrics,
            boolean includeAssignments
    ) {
        return groupInfos.stream()
                .map(groupInfo -> {
                    // Keeps a topic only if it is both in topicInfos and a key of the group's
                    // assignment map; keys come from an existing map, so toMap never sees
                    // duplicates here.
                    Map<String, TopicInfo> topicInfosFilteredByGroup = topicInfos.entrySet().stream()
                            .filter(entry -> groupInfo.topicPartitionAssignments().containsKey(entry.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                    return from(groupInfo, topicInfosFilteredByGroup, producerMetrics, includeAssignments);
                })
                .collect(Collectors.toList());
    }

    /**
     * authorizedTopicInfos acts as the filter: assignments for topics missing from it add no lag,
     * offset, assignment detail or consumed topic.
     */
    public static AggrConsumerMetrics from(
            ConsumerGroupInfo consumerGroupInfo,
            Map<String, TopicInfo> authorizedTopicInfos,
            Collection<ProducerMetrics> producerMetrics,
            boolean includeAssignments
    ) {
        // Two authorized partitions with lag 5 and 7 and offsets 100 and 40 give a lag of 12 and
        // an offset of 140.
        Long lag = 0L;
        Long offset = 0L;

        Set<ConsumerPartitionAssignment> consumerPartitionAssignments = new HashSet<>();
        for (Map.Entry<String, Map<Integer, PartitionAssignment>> topicAssignmentEntry : consumerGroupInfo
                .topicPartitionAssignments().entrySet()) {
            if (authorizedTopicInfos.containsKey(topicAssignmentEntry.getKey())) {
                for (Map.Entry<Integer, PartitionAssignment> partitionAssignmentEntry : topicAssignmentEntry.getValue()
                        .entrySet()) {
                    PartitionAssignment assignment = partitionAssignmentEntry.getValue();
                    Integer partition = partitionAssignmentEntry.getKey();
                    lag += assignment.lag();
                    offset += assignment.offset();
                    // When false the set stays empty rather than null, so GroupInfo always
                    // receives a set.
                    if (includeAssignments) {
                        consumerPartitionAssignments.add(
                                extractConsumerPartitionAssignment(
                                        authorizedTopicInfos,
                                        topicAssignmentEntry,
                                        assignment,
                                        partition));
                    }
                }
            }
        }

        Set<ConsumedTopic> consumedTopics = extractConsumedTopics(
                consumerGroupInfo.topicPartitionAssignments(),
                authorizedTopicInfos);
        GroupInfo groupInfo = new GroupInfo(consumerGroupInfo.id(),
                consumerGroupInfo.state(),
                consumerGroupInfo.active(),
                consumerPartitionAssignments
        );
        Map<String, Long> producerClientIdToMessagesOut = extractProducerMetrics(
                producerMetrics,
                authorizedTopicInfos);

        return new AggrConsumerMetrics(lag, offset, groupInfo, consumedTopics, producerClientIdToMessagesOut);
    }

    private static Set<ConsumedTopic> extractConsumedTopics(
            Map<String, Map<Integer, PartitionAssignment>> topicPartitionAssignments,
            Map<String, TopicInfo> topicInfos
    ) {
        Set<ConsumedTopic> consumedTopics = new HashSet<>();
        topicPartitionAssignments.forEach(
                (topicName, partitionAssignmentMap) -> {
                    // A topic whose metadata lists no partition matching the assignment keys is
                    // still added, with an empty broker set.
                    Set<Integer> brokerIds = new HashSet<>();
                    TopicInfo topicInfo = topicInfos.get(topicName);
                    if (topicInfo != null) {
                        for (TopicPartitionInfo partition : topicInfo.partitions()) {
                            if (partitionAssignmentMap.containsKey(partition.partition())) {
                                // Partitions led by the same broker collapse to one id, e.g.
                                // partitions 0 and 2 both led by broker 1 yield {1}.
                                brokerIds.add(partition.leader().id());
                            }
                        }
                        consumedTopics.add(new ConsumedTopic(topicName, brokerIds));
                    }
                });
        return consumedTopics;
    }

    private static ConsumerPartitionAssignment extractConsumerPartitionAssignment(
            Map<String, TopicInfo> topicInfos,
            Map.Entry<String, Map<Integer, PartitionAssignment>> topicAssignmentEntry,
            PartitionAssignment assignment,
            Integer partition) {
        ConsumerInstanceInfo consumerInstanceInfo =
                new ConsumerInstanceInfo(assignment.consumerInstanceId(), assignment.clientId());

        AssignmentInfo assignmentInfo =
                new AssignmentInfo(topicAssignmentEntry.getKey(),
                        partition,
                        consumerInstanceInfo,
                        assignment.host(),
                        getBrokerFromTopicInfo(topicInfos.get(topicAssignmentEntry.getKey()), partition));


        return new ConsumerPartitionAssignment(assignment.lag(),
                assignment.offset(),
                assignment.logEndOffset(),
                assignment.commitTimestamp(),
                assignmentInfo);
    }

    private static Map<String, Long> extractProducerMetrics(
            Collection<ProducerMetrics> producerMetrics,
            Map<String, TopicInfo> topicInfos
    ) {
        Map<String, Long> producerClientIdToMessagesOut = new HashMap<>();
        for (ProducerMetrics producerMetric : producerMetrics) {
            for (Map.Entry<String, Map<Integer, Map<Long, Long>>> topicEntry : producerMetric.outMessagesCount()
                    .entrySet()) {
                if (topicInfos.containsKey(topicEntry.getKey())) {
                    // Sum the message counts over all partitions and timestamps of the topic
                    Long newMessagesOut = topicEntry.getValue()
                            .entrySet()
                            .stream()
                            .flatMap(entry -> entry.getValue().entrySet().stream())
                            .map(Map.Entry::getValue)
                            .reduce(0L, Long::sum);

                    // merge adds to any earlier total for the same client id: counts 3 and 4 on
                    // partition 0 plus 5 on partition 1 total 12, and a second ProducerMetrics
                    // with the same client id contributing 10 makes 22.
                    producerClientIdToMessagesOut.merge(producerMetric.clientId(), newMessagesOut, Long::sum);
                }
            }

        }
        return producerClientIdToMessagesOut;
    }

    /**
     * Returns the leader broker id of the first partition entry that matches the partition number,
     * or null when the topic metadata is absent or lists no such partition.
     */
    private static Integer getBrokerFromTopicInfo(TopicInfo topicInfo, Integer partition) {
        if (topicInfo == null) {
            return null;
        }
        Optional<Integer> brokerIdOptional = topicInfo.partitions()
                .stream()
                .filter(topicPartitionInfo -> partition == topicPartitionInfo.partition())
                .findFirst()
                .map(topicPartitionInfo -> topicPartitionInfo.leader().id());

        if (brokerIdOptional.isPresent()) {
            return brokerIdOptional.get();
        }

        return null;
    }

}
