/*
 * Builds the summary for one topic. from() reduces the topic's metric series to single message-in,
 * byte-in and byte-out values through MetricUtils and can add byte values for each partition. It
 * also attaches the producer and consumer-group lists that MetricUtils derives from the topic
 * name, and copies replica and partition figures from the topic summary. The topic metadata
 * supplies the name, the leader broker IDs and, for partitions, the replica and in-sync sets. The
 * class is a final, mutable Jackson bean whose equals, hashCode and toString cover all eight
 * fields.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicSummary;
import com.welridor.smm.kafka.services.metric.MetricUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class AggrTopicMetrics {
    private static final Logger LOG = LoggerFactory.getLogger(AggrTopicMetrics.class);

    /**
     * Fixed facts about the topic: its name, retention, and the summary's replica and partition
     * figures.
     */
    private AggrTopicInfo aggrTopicInfo;

    private Long messagesIn;

    private Long bytesIn;

    private Long bytesOut;

    /**
     * Empty and immutable when from() runs with includePartitionMetrics false; otherwise it holds
     * one entry for each partition in the topic metadata.
     */
    private List<AggrTopicPartitionMetrics> partitionMetrics;

    /**
     * Distinct leader broker IDs across the topic's partitions.
     */
    private Set<Integer> brokerIds;

    /**
     * Starts as an empty list, so a bean that Jackson fills without this property holds an empty
     * list rather than null. The all-args constructor replaces it with whatever it is given, null
     * included.
     */
    private List<ProducerMessagesOut> producerToMessages = new ArrayList<>();

    /**
     * Same empty-list default as producerToMessages.
     */
    private List<ConsumerGroupLag> consumerGroupToLag = new ArrayList<>();


    /**
     * topicInfo, topicMetrics and topicSummary are used without null checks and must be non-null;
     * retentionMs is stored as given. producerMetrics and consumerGroups go to MetricUtils
     * together with the topic name.
     */
    public static AggrTopicMetrics from(TopicInfo topicInfo,
                                        TopicMetrics topicMetrics,
                                        Collection<ProducerMetrics> producerMetrics,
                                        Long retentionMs,
                                        TopicSummary topicSummary,
                                        Collection<ConsumerGroupInfo> consumerGroups,
                                        boolean includePartitionMetrics) {
        String thisTopic = topicInfo.name();
        // Each count is whatever MetricUtils.extractLongMaxTimestampValue returns for the matching
        // series; the three calls do not depend on each other.
        Long messagesInCount = MetricUtils.extractLongMaxTimestampValue(topicMetrics.messagesInCount());

        Long bytesInCount = MetricUtils.extractLongMaxTimestampValue(topicMetrics.bytesInCount());

        Long bytesOutCount = MetricUtils.extractLongMaxTimestampValue(topicMetrics.bytesOutCount());

        // The default, Collections.emptyList(), is immutable, so adding to getPartitionMetrics()
        // on such an instance throws UnsupportedOperationException.
        List<AggrTopicPartitionMetrics> partitionMetrics = Collections.emptyList();
        if (includePartitionMetrics) {
            partitionMetrics = extractPartitionMetrics(topicMetrics, topicInfo.partitions());
        }
        List<ProducerMessagesOut> producerToMessages = MetricUtils.extractRelatedProducerMetrics(thisTopic,
                                                                                    producerMetrics);

        List<ConsumerGroupLag> consumerGroupToLag = MetricUtils.extractRelatedConsumerMetrics(thisTopic, consumerGroups);
        // retentionMs comes from the caller, not from the summary. The figures after it are copied
        // from topicSummary in the order the constructor expects them, and several share a type,
        // so reordering these arguments would not fail to compile.
        AggrTopicInfo aggrTopicInfo = new AggrTopicInfo(
                thisTopic,
                retentionMs,
                topicSummary.isInternal(),
                topicSummary.getNumOfReplicas(),
                topicSummary.getNumOfPartitions(),
                topicSummary.getNumOfBrokersForTopic(),
                topicSummary.getPreferredReplicasPercent(),
                topicSummary.getUnderReplicatedPercent()
                );
        // Every partition must have a leader, and duplicate leaders collapse; for example, leaders
        // 3, 3, 5 give {3, 5}.
        Set<Integer> brokersIds = topicInfo.partitions().stream()
                .map(partition -> partition.leader().id())
                .collect(Collectors.toSet());
        return new AggrTopicMetrics(
                aggrTopicInfo,
                messagesInCount,
                bytesInCount,
                bytesOutCount,
                partitionMetrics,
                brokersIds,
                producerToMessages,
                consumerGroupToLag
        );

    }

    /**
     * Walks the partitions in the metadata, not the ones in the metrics. A partition that has
     * metrics but is missing from partitionInfos is dropped, and the output follows the order of
     * partitionInfos.
     */
    private static List<AggrTopicPartitionMetrics> extractPartitionMetrics(TopicMetrics topicMetrics, List<TopicPartitionInfo> partitionInfos) {
        List<AggrTopicPartitionMetrics> result = new ArrayList<>();
        for (TopicPartitionInfo partitionInfo: partitionInfos) {
            // A partition with no metric entry falls back to TopicPartitionMetrics.EMPTY, so it
            // still gets an entry, with byte values taken from that empty object's series.
            TopicPartitionMetrics topicPartitionMetrics = topicMetrics.partitionMetrics().getOrDefault(partitionInfo.partition(),
                    TopicPartitionMetrics.EMPTY);
            // The replica and in-sync lists become sets of broker IDs, dropping order and
            // duplicates; replicas [2, 1, 3] become a set holding 1, 2 and 3.
            AggrTopicPartitionInfo aggrTopicPartitionInfo = new AggrTopicPartitionInfo(partitionInfo.partition(),
                    partitionInfo.leader().id(), partitionInfo.replicas().stream().map(BrokerNode::id).collect(Collectors.toSet()),
                    partitionInfo.isr().stream().map(BrokerNode::id).collect(Collectors.toSet()));
            result.add(new AggrTopicPartitionMetrics(aggrTopicPartitionInfo,
                    MetricUtils.extractLongMaxTimestampValue(topicPartitionMetrics.bytesInCount()),
                    MetricUtils.extractLongMaxTimestampValue(topicPartitionMetrics.bytesOutCount())));
        }
        return result;
    }

    /**
     * For Jackson; every field except the two lists starts null.
     */
    public AggrTopicMetrics() {
    }

    public AggrTopicMetrics(AggrTopicInfo aggrTopicInfo,
                            Long messagesIn,
                            Long bytesIn,
                            Long bytesOut,
                            List<AggrTopicPartitionMetrics> partitionMetrics,
                            Set<Integer> brokerIds,
                            List<ProducerMessagesOut> producerToMessages,
                            List<ConsumerGroupLag> consumerGroupToLag) {
        this.aggrTopicInfo = aggrTopicInfo;
        this.messagesIn = messagesIn;
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
        this.partitionMetrics = partitionMetrics;
        this.brokerIds = brokerIds;
        this.producerToMessages = producerToMessages;
        this.consumerGroupToLag = consumerGroupToLag;
    }

    public AggrTopicInfo getAggrTopicInfo() {
        return aggrTopicInfo;
    }

    public Long getMessagesIn() {
        return messagesIn;
    }

    public Long getBytesIn() {
        return bytesIn;
    }

    public Long getBytesOut() {
        return bytesOut;
    }

    public List<AggrTopicPartitionMetrics> getPartitionMetrics() {
        return partitionMetrics;
    }

    public Set<Integer> getBrokerIds() {
        return brokerIds;
    }

    public List<ProducerMessagesOut> getProducerToMessages() {
        return producerToMessages;
    }

    public List<ConsumerGroupLag> getConsumerGroupToLag() {
        return consumerGroupToLag;
    }

    public void setAggrTopicInfo(AggrTopicInfo aggrTopicInfo) {
        this.aggrTopicInfo = aggrTopicInfo;
    }

    public void setMessagesIn(Long messagesIn) {
        this.messagesIn = messagesIn;
    }

    public void setBytesIn(Long bytesIn) {
        this.bytesIn = bytesIn;
    }

    public void setBytesOut(Long bytesOut) {
        this.bytesOut = bytesOut;
    }

    public void setPartitionMetrics(List<AggrTopicPartitionMetrics> partitionMetrics) {
        this.partitionMetrics = partitionMetrics;
    }

    public void setBrokerIds(Set<Integer> brokerIds) {
        this.brokerIds = brokerIds;
    }

    public void setProducerToMessages(List<ProducerMessagesOut> producerToMessages) {
        this.producerToMessages = producerToMessages;
    }

    public void setConsumerGroupToLag(List<ConsumerGroupLag> consumerGroupToLag) {
        this.consumerGroupToLag = consumerGroupToLag;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // The class is final, so no subclass can make equals one-sided, and unlike the other beans
        // here it needs no canEqual check.
        if (!(o instanceof AggrTopicMetrics)) return false;
        final AggrTopicMetrics other = (AggrTopicMetrics) o;
        final Object this$messagesIn = this.getMessagesIn();
        final Object other$messagesIn = other.getMessagesIn();
        if (this$messagesIn == null ? other$messagesIn != null : !this$messagesIn.equals(other$messagesIn))
            return false;
        final Object this$bytesIn = this.getBytesIn();
        final Object other$bytesIn = other.getBytesIn();
        if (this$bytesIn == null ? other$bytesIn != null : !this$bytesIn.equals(other$bytesIn)) return false;
        final Object this$bytesOut = this.getBytesOut();
        final Object other$bytesOut = other.getBytesOut();
        if (this$bytesOut == null ? other$bytesOut != null : !this$bytesOut.equals(other$bytesOut)) return false;
        final Object this$aggrTopicInfo = this.getAggrTopicInfo();
        final Object other$aggrTopicInfo = other.getAggrTopicInfo();
        if (this$aggrTopicInfo == null ? other$aggrTopicInfo != null : !this$aggrTopicInfo.equals(other$aggrTopicInfo))
            return false;
        final Object this$partitionMetrics = this.getPartitionMetrics();
        final Object other$partitionMetrics = other.getPartitionMetrics();
        if (this$partitionMetrics == null ? other$partitionMetrics != null : !this$partitionMetrics.equals(other$partitionMetrics))
            return false;
        final Object this$brokerIds = this.getBrokerIds();
        final Object other$brokerIds = other.getBrokerIds();
        if (this$brokerIds == null ? other$brokerIds != null : !this$brokerIds.equals(other$brokerIds)) return false;
        final Object this$producerToMessages = this.getProducerToMessages();
        final Object other$producerToMessages = other.getProducerToMessages();
        if (this$producerToMessages == null ? other$producerToMessages != null : !this$producerToMessages.equals(other$producerToMessages))
            return false;
        final Object this$consumerGroupToLag = this.getConsumerGroupToLag();
        final Object other$consumerGroupToLag = other.getConsumerGroupToLag();
        if (this$consumerGroupToLag == null ? other$consumerGroupToLag != null : !this$consumerGroupToLag.equals(other$consumerGroupToLag))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the eight fields in the same order that equals compares them, multiplying by 59 at
        // each step and adding 43 for a null field.
        final int PRIME = 59;
        int result = 1;
        final Object $messagesIn = this.getMessagesIn();
        result = result * PRIME + ($messagesIn == null ? 43 : $messagesIn.hashCode());
        final Object $bytesIn = this.getBytesIn();
        result = result * PRIME + ($bytesIn == null ? 43 : $bytesIn.hashCode());
        final Object $bytesOut = this.getBytesOut();
        result = result * PRIME + ($bytesOut == null ? 43 : $bytesOut.hashCode());
        final Object $aggrTopicInfo = this.getAggrTopicInfo();
        result = result * PRIME + ($aggrTopicInfo == null ? 43 : $aggrTopicInfo.hashCode());
        final Object $partitionMetrics = this.getPartitionMetrics();
        result = result * PRIME + ($partitionMetrics == null ? 43 : $partitionMetrics.hashCode());
        final Object $brokerIds = this.getBrokerIds();
        result = result * PRIME + ($brokerIds == null ? 43 : $brokerIds.hashCode());
        final Object $producerToMessages = this.getProducerToMessages();
        result = result * PRIME + ($producerToMessages == null ? 43 : $producerToMessages.hashCode());
        final Object $consumerGroupToLag = this.getConsumerGroupToLag();
        result = result * PRIME + ($consumerGroupToLag == null ? 43 : $consumerGroupToLag.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AggrTopicMetrics(aggrTopicInfo=" + this.getAggrTopicInfo() + ", messagesIn=" + this.getMessagesIn() + ", bytesIn=" + this.getBytesIn() + ", bytesOut=" + this.getBytesOut() + ", partitionMetrics=" + this.getPartitionMetrics() + ", brokerIds=" + this.getBrokerIds() + ", producerToMessages=" + this.getProducerToMessages() + ", consumerGroupToLag=" + this.getConsumerGroupToLag() + ")";
    }
}
