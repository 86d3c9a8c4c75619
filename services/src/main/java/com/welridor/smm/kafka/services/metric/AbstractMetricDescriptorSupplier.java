/*
 * Assembles the fixed descriptor lists from the supplier's own descriptor methods, so a subclass
 * only defines how each single metric is described. Cluster descriptors fall into three groups:
 * fixed ones, connector-task ones with wildcard tags, and sixteen topic ones repeated for each
 * batch of topic names. The tag constants and allOf give the shared tag names and the '%' wildcard
 * values the queries carry.
 */
package com.welridor.smm.kafka.services.metric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * What the metric descriptor suppliers share: the tag names and the descriptors the metrics cache polls.
 */
public abstract class AbstractMetricDescriptorSupplier implements MetricDescriptorSupplier {

    /**
     * TreeSet keeps tag names sorted, so these sets iterate and print in name order; the wrapper
     * makes them read-only.
     */
    public static final SortedSet<String> TOPIC_TAG = Collections.unmodifiableSortedSet(new TreeSet<>(Collections.singleton("topic")));
    public static final SortedSet<String> CONSUMER_GROUP_TAG = Collections.unmodifiableSortedSet(new TreeSet<>(Collections.singleton("group")));
    /**
     * A list, not a set, already in name order: clientId, partition, topic.
     */
    public static final List<String> PRODUCER_TP_TAG = Collections.unmodifiableList(Arrays.asList("clientId", "partition", "topic"));
    /**
     * Tags whose values the cache polls with {@code "%"} (all values) and resolves when queried.
     */
    public static final List<String> WILDCARD_TAGS = Collections.unmodifiableList(
            Arrays.asList("topic", "partition", "clientId", "group", "connectorName", "connectorTaskId"));

    /**
     * Partition lag is the group lag descriptor built from the given tags; only the tags, such as
     * group, topic and partition, set it apart from group-level lag.
     */
    @Override
    public MetricDescriptor partitionLag(Map<String, String> queryTags) {
        return groupLag(queryTags);
    }

    @Override
    public List<MetricDescriptor> getAllClusterMetricDescriptors(List<List<String>> topicBatches) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before the addAll calls
        // below, which would otherwise throw UnsupportedOperationException. The list starts with
        // 31 fixed and 27 task descriptors and grows by 16 per topic batch: three batches give 58
        // + 48 = 106.
        List<MetricDescriptor> descriptors = new ArrayList<>(Arrays.asList(
                clusterBytesInSum(), clusterBytesOutSum(), clusterProduceRequestRate(), clusterFetchRequestRate(),
                clusterRequestHandlerPoolAvgIdlePercent(), clusterNetworkProcessorAvgIdlePercent(), leaderElectionRate(),
                activeControllerCount(), uncleanLeaderElectionsGauge(), totalOfflinePartitionsCount(), underReplicatedPartitions(),
                producerMessagesInGauge(), producerMessagesInSum(),
                groupLag(allOf("group")), groupCommittedOffset(allOf("group")),
                partitionLag(allOf("group", "topic", "partition")), groupCommittedOffset(allOf("group", "topic", "partition")),
                connectWorkerUptime(), connectorCount(), connectorStartupAttemptsTotal(), connectorStartupFailureTotal(),
                connectorTaskCount(), connectorTaskStartupAttemptsTotal(), connectorTaskStartupFailureTotal(),
                connectorTaskStartupSuccessTotal(), workerCompletedRebalancesTotal(), workerRebalanceAvgTimeMs(),
                workerRebalanceMaxTimeMs(), workerEpoch(), workerRebalancing(), workerTimeSinceLastRebalanceMs()));
        // One map instance, with both tags set to '%', is handed to every connector task
        // descriptor.
        Map<String, String> task = allOf("connectorName", "connectorTaskId");
        descriptors.addAll(Arrays.asList(
                connectorTaskOffsetCommitAvgTimeMs(task), connectorTaskOffsetCommitMaxTimeMs(task),
                connectorTaskOffsetCommitSuccessPercentage(task), connectorTaskOffsetCommitFailurePercentage(task),
                connectorTaskRunningRatio(task), connectorTaskPauseRatio(task), connectorTaskBatchSizeAvg(task),
                connectorTaskBatchSizeMax(task), connectorSourceTaskRecordWriteRate(task),
                connectorSourceTaskPollBatchSizeAvgTimeMs(task), connectorSourceTaskPollBatchSizeMaxTimeMs(task),
                connectorSourceTaskSourceRecordWriteTotal(task), connectorSourceTaskSourceRecordPollTotal(task),
                connectorSourceTaskSourceRecordPollRate(task), connectorSourceTaskSourceRecordActiveCount(task),
                connectorSourceTaskSourceRecordActiveCountMax(task), connectorSourceTaskSourceRecordActiveCountAvg(task),
                connectorSinkTaskPartitionCount(task), connectorSinkTaskSinkRecordLagMax(task),
                connectorSinkTaskSinkRecordSendRate(task), connectorSinkTaskPutBatchSizeAvgTimeMs(task),
                connectorTaskLastErrorTimeStamp(task), connectorTaskTotalRecordFailures(task),
                connectorTaskTotalRecordErrors(task), connectorTaskTotalRecordSkipped(task), connectorTaskTotalRetries(task),
                connectorTaskTotalErrorsLogged(task)));
        for (List<String> topicBatch : topicBatches) {
            // The batch's names are joined with '|' into a single topic tag value, e.g. [a, b]
            // gives a|b, so one descriptor per metric covers the whole batch.
            Map<String, String> topics = Collections.singletonMap("topic", String.join("|", topicBatch));
            // A copy, since singletonMap is immutable and the put below would throw on it.
            Map<String, String> partitions = new HashMap<>(topics);
            partitions.put("partition", "%");
            descriptors.addAll(Arrays.asList(
                    topicMessagesInGauge(topics), topicMessagesInSum(topics), topicMessagesInRate(topics),
                    topicBytesInGauge(topics), topicBytesInSum(topics), topicBytesInRate(topics),
                    topicBytesOutGauge(topics), topicBytesOutSum(topics), topicBytesOutRate(topics),
                    topicPartitionBytesInSum(partitions), topicPartitionBytesInRate(partitions),
                    topicPartitionBytesOutSum(partitions), topicPartitionBytesOutRate(partitions),
                    topicPartitionReplicasCount(partitions), topicPartitionInSyncReplicasCount(partitions),
                    topicPartitionUnderReplicated(partitions)));
        }
        return descriptors;
    }

    @Override
    public Collection<MetricDescriptor> getBrokerMetricDescriptors() {
        // Arrays.asList returns a fixed-size list of these 15 descriptors; callers can't add or
        // remove entries.
        return Arrays.asList(brokerBytesInSum(), brokerBytesInRate(), brokerBytesOutSum(), brokerBytesOutRate(),
                brokerMessagesInSum(), brokerMessagesInRate(), brokerIsrShrinksRate(), brokerPartitionCount(),
                brokerLeaderCount(), brokerNetworkProcessorAvgIdlePercent(), brokerProduceRequestRate(),
                brokerProduceRequestLatency(), brokerFetchConsumerRequestLatency(),
                brokerRequestHandlerPoolAvgIdlePercent(), zookeeperSessionExpiryRate());
    }

    @Override
    public Collection<MetricDescriptor> getBrokerHostMetricDescriptors() {
        // Nine host-level descriptors, also in a fixed-size list.
        return Arrays.asList(cpuIdle(), cpuPercentage(), loadFive(), memFree(), memTotal(), memFreePercent(),
                diskPercent(), diskWriteBps(), diskReadBps());
    }

    /**
     * Maps each given tag to '%', e.g. allOf("group", "topic") gives {group=%, topic=%}; a
     * repeated tag appears once, and each call returns a new mutable map.
     */
    private static Map<String, String> allOf(String... tags) {
        Map<String, String> queryTags = new HashMap<>();
        for (String tag : tags) {
            queryTags.put(tag, "%");
        }
        return queryTags;
    }
}
