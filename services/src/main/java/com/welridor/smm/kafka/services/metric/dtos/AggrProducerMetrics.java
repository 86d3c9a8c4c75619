/*
 * Builds the per-producer summary. from() takes one producer's metrics, a ready-made series of
 * produced-message points, the consumer groups and the topic metadata, and turns them into this
 * bean. The total count adds up, over every topic and partition in the producer's out-message map,
 * the value that MetricUtils.extractLongMaxTimestampValue returns for that partition's map. The
 * topic list joins the topic metadata with each group's lag, summed across the group's partitions.
 * The result is a mutable Jackson bean whose equals, hashCode and toString cover all four fields.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.metric.MetricUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Unknown JSON properties are skipped when reading JSON instead of raising an error, so payloads
 * with extra fields still map onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AggrProducerMetrics {

    private ProducerInfo producerInfo;

    /**
     * Sum across all topics and partitions, computed by sumPartitionLatestOutMessages; it is 0
     * when the producer reports no partitions.
     */
    private Long totalMessagesProduced;

    /**
     * Taken from the caller unchanged; from() does no computation on it.
     */
    private List<TimestampedMetric> messagesProduced;

    /**
     * One entry for each topic in the topic-metadata map given to from(), whether or not the
     * producer's own metrics name that topic.
     */
    private List<ProducedTopic> producedTopics;

    /**
     * prodMetricsWithSum, consumerGroups and topicToTopicInfo are used without null checks and
     * must be non-null; messagesProduced is stored as given, null included. The three derived
     * values each read only their own inputs, so the order of the steps does not matter.
     */
    public static AggrProducerMetrics from(ProducerMetrics prodMetricsWithSum,
                                           List<TimestampedMetric> messagesProduced,
                                           Collection<ConsumerGroupInfo> consumerGroups,
                                           Map<String, TopicInfo> topicToTopicInfo) {

        Long totalMessagesProduced = sumPartitionLatestOutMessages(prodMetricsWithSum);

        List<ProducedTopic> producedTopics = extractProducedTopics(topicToTopicInfo,
                consumerGroups);
        ProducerInfo producerInfo = new ProducerInfo(prodMetricsWithSum.clientId(),
                prodMetricsWithSum.active());

        return new AggrProducerMetrics(producerInfo, totalMessagesProduced, messagesProduced,
                producedTopics);
    }

    private static Long sumPartitionLatestOutMessages(ProducerMetrics prodMetricsWithSum) {
        // Starting at 0 means an empty out-message map gives 0 rather than null. Example: topic A
        // with partitions 0 and 1 giving 5 and 7, and topic B with partition 0 giving 3, add up to
        // 15. Each += unboxes the returned value, so a null result would throw
        // NullPointerException.
        Long prodLatestOutMessagesCount = 0l;
        for (Map.Entry<String, Map<Integer, Map<Long, Long>>> entry :
                prodMetricsWithSum.outMessagesCount().entrySet()) {
            for (Map.Entry<Integer, Map<Long, Long>> partitionEntry :
                    entry.getValue().entrySet()) {
                prodLatestOutMessagesCount += MetricUtils.extractLongMaxTimestampValue(partitionEntry.getValue());
            }
        }
        return prodLatestOutMessagesCount;
    }


    private static List<ProducedTopic> extractProducedTopics(Map<String, TopicInfo> topicToTopicInfo,
                                                             Collection<ConsumerGroupInfo> consumerGroups) {
        // Keyed by topic name; each value holds one ConsumerGroupLag for each group entry that
        // reads that topic.
        Map<String, List<ConsumerGroupLag>> topicToConsumerGroupLags = new HashMap<>();
        for (ConsumerGroupInfo groupInfo : consumerGroups) {
            for (Map.Entry<String, Map<Integer, PartitionAssignment>> topicEntry :
                    groupInfo.topicPartitionAssignments().entrySet()) {
                // A group's topics that are absent from the metadata map are skipped, so lag is
                // built only for topics that the result will list.
                if (topicToTopicInfo.keySet().contains(topicEntry.getKey())) {
                    // This group's lag on this topic is the sum over its partition assignments;
                    // for example, partitions 0 and 1 with lag 3 and 4 give 7.
                    Long topicLevelLag = 0l;
                    for (Map.Entry<Integer, PartitionAssignment> partitionAssignmentEntry :
                            topicEntry.getValue().entrySet()) {
                        topicLevelLag += partitionAssignmentEntry.getValue().lag();
                    }
                    String topicName = topicEntry.getKey();
                    // Creates the list the first time a topic is seen, which the get() on the next
                    // line depends on.
                    topicToConsumerGroupLags.computeIfAbsent(topicName,
                                    topic ->  new ArrayList<>());
                    topicToConsumerGroupLags.get(topicName).add(new ConsumerGroupLag(groupInfo.id(),
                            topicLevelLag));
                }
            }
        }
        List<ProducedTopic> producedTopics = new ArrayList<>();
        topicToTopicInfo.forEach((topic, topicInfo) -> {
            // Broker IDs are the distinct leaders of the topic's partitions, so leaders 1, 2, 1
            // give {1, 2}. leader().id() is called for every partition, so each partition must
            // have a leader.
            Set<Integer> brokerIds = topicInfo.partitions().stream()
                                             .map(topicPartitionInfo -> topicPartitionInfo.leader().id())
                                             .collect(Collectors.toSet());
            // This lookup uses topicInfo.name(), while the filter above matched on the map key, so
            // the two must be equal for a topic's lags to appear. Topics that no group reads get
            // an empty list.
            List<ConsumerGroupLag> consumerGroupLags = topicToConsumerGroupLags.getOrDefault(topicInfo.name(),
                    new ArrayList<>());
            producedTopics.add(new ProducedTopic(topicInfo.name(), brokerIds, consumerGroupLags));
        });
        // The order follows the iteration order of the topic-metadata map.
        return producedTopics;
    }

    /**
     * No-argument constructor for Jackson; all fields stay null until the setters run.
     */
    public AggrProducerMetrics() {
    }

    public AggrProducerMetrics(ProducerInfo producerInfo,
                               Long totalMessagesProduced,
                               List<TimestampedMetric> messagesProduced,
                               List<ProducedTopic> producedTopics) {
        this.producerInfo = producerInfo;
        this.totalMessagesProduced = totalMessagesProduced;
        this.messagesProduced = messagesProduced;
        this.producedTopics = producedTopics;
    }

    public ProducerInfo getProducerInfo() {
        return producerInfo;
    }

    public Long getTotalMessagesProduced() {
        return totalMessagesProduced;
    }

    public List<TimestampedMetric> getMessagesProduced() {
        return messagesProduced;
    }

    public List<ProducedTopic> getProducedTopics() {
        return producedTopics;
    }

    public void setProducerInfo(ProducerInfo producerInfo) {
        this.producerInfo = producerInfo;
    }

    public void setTotalMessagesProduced(Long totalMessagesProduced) {
        this.totalMessagesProduced = totalMessagesProduced;
    }

    public void setMessagesProduced(List<TimestampedMetric> messagesProduced) {
        this.messagesProduced = messagesProduced;
    }

    public void setProducedTopics(List<ProducedTopic> producedTopics) {
        this.producedTopics = producedTopics;
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AggrProducerMetrics)) return false;
        final AggrProducerMetrics other = (AggrProducerMetrics) o;
        // canEqual lets a subclass that overrides it refuse to be equal to a plain instance, so
        // the result is the same whichever object equals is called on.
        if (!other.canEqual(this)) return false;
        final Object this$totalMessagesProduced = this.getTotalMessagesProduced();
        final Object other$totalMessagesProduced = other.getTotalMessagesProduced();
        if (this$totalMessagesProduced == null ? other$totalMessagesProduced != null : !this$totalMessagesProduced.equals(other$totalMessagesProduced))
            return false;
        final Object this$producerInfo = this.getProducerInfo();
        final Object other$producerInfo = other.getProducerInfo();
        if (this$producerInfo == null ? other$producerInfo != null : !this$producerInfo.equals(other$producerInfo))
            return false;
        final Object this$messagesProduced = this.getMessagesProduced();
        final Object other$messagesProduced = other.getMessagesProduced();
        if (this$messagesProduced == null ? other$messagesProduced != null : !this$messagesProduced.equals(other$messagesProduced))
            return false;
        final Object this$producedTopics = this.getProducedTopics();
        final Object other$producedTopics = other.getProducedTopics();
        if (this$producedTopics == null ? other$producedTopics != null : !this$producedTopics.equals(other$producedTopics))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AggrProducerMetrics;
    }

    @Override
    public int hashCode() {
        // Each of the four fields that equals compares is folded in with multiplier 59; a null
        // field adds 43.
        final int PRIME = 59;
        int result = 1;
        final Object $totalMessagesProduced = this.getTotalMessagesProduced();
        result = result * PRIME + ($totalMessagesProduced == null ? 43 : $totalMessagesProduced.hashCode());
        final Object $producerInfo = this.getProducerInfo();
        result = result * PRIME + ($producerInfo == null ? 43 : $producerInfo.hashCode());
        final Object $messagesProduced = this.getMessagesProduced();
        result = result * PRIME + ($messagesProduced == null ? 43 : $messagesProduced.hashCode());
        final Object $producedTopics = this.getProducedTopics();
        result = result * PRIME + ($producedTopics == null ? 43 : $producedTopics.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AggrProducerMetrics(producerInfo=" + this.getProducerInfo() + ", totalMessagesProduced=" + this.getTotalMessagesProduced() + ", messagesProduced=" + this.getMessagesProduced() + ", producedTopics=" + this.getProducedTopics() + ")";
    }
}
