/*
 * Declares one method per metric the service reads, each returning the MetricDescriptor for that
 * metric in a given metrics store, so callers ask for a metric without knowing how that store
 * names or tags it. Methods without arguments leave every tag to the implementation, while those
 * that take a map get their tag values from the caller, where "%" matches any value. The last
 * group of methods describes how the metrics cache indexes descriptors: MetricsRetrievingService
 * asks isDescriptorIndexed and isQueriedOnlyByIndexKey to decide whether a descriptor is read
 * through the CacheIndex, and getIndexKeyTag to find which query tag holds the lookup key.
 */
package com.welridor.smm.kafka.services.metric;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Supplies the {@link MetricDescriptor}s of one metrics store: one method per metric of the service,
 * and the indexing rules of the metrics cache.
 */
public interface MetricDescriptorSupplier {

    /**
     * Broker descriptors take no arguments, so any per-broker narrowing is applied by the fetcher
     * call that receives the BrokerNode, not by these descriptors.
     */
    MetricDescriptor brokerBytesInSum();

    MetricDescriptor brokerBytesInRate();

    MetricDescriptor brokerBytesOutSum();

    MetricDescriptor brokerBytesOutRate();

    MetricDescriptor brokerMessagesInSum();

    MetricDescriptor brokerMessagesInRate();

    MetricDescriptor brokerIsrShrinksRate();

    MetricDescriptor brokerPartitionCount();

    MetricDescriptor brokerLeaderCount();

    MetricDescriptor brokerNetworkProcessorAvgIdlePercent();

    MetricDescriptor brokerProduceRequestRate();

    MetricDescriptor brokerProduceRequestLatency();

    MetricDescriptor brokerFetchConsumerRequestLatency();

    MetricDescriptor brokerRequestHandlerPoolAvgIdlePercent();

    MetricDescriptor zookeeperSessionExpiryRate();

    /**
     * These take no arguments either; the host they refer to comes from the BrokerNode passed to
     * the fetcher's getHostMetrics.
     */
    MetricDescriptor cpuIdle();

    MetricDescriptor cpuPercentage();

    MetricDescriptor loadFive();

    MetricDescriptor memFree();

    MetricDescriptor memTotal();

    MetricDescriptor memFreePercent();

    MetricDescriptor diskPercent();

    MetricDescriptor diskWriteBps();

    MetricDescriptor diskReadBps();

    /**
     * Cluster descriptors carry no caller tags and are meant for requests made without a broker
     * node, which MetricsRetrievingService may then serve through the cache index.
     */
    MetricDescriptor clusterBytesInSum();

    MetricDescriptor clusterBytesOutSum();

    MetricDescriptor clusterProduceRequestRate();

    MetricDescriptor clusterFetchRequestRate();

    MetricDescriptor clusterRequestHandlerPoolAvgIdlePercent();

    MetricDescriptor clusterNetworkProcessorAvgIdlePercent();

    MetricDescriptor leaderElectionRate();

    MetricDescriptor activeControllerCount();

    MetricDescriptor uncleanLeaderElectionsGauge();

    MetricDescriptor totalOfflinePartitionsCount();

    MetricDescriptor underReplicatedPartitions();

    /**
     * Topic descriptors take the caller's tag values; a topic value of "%" asks for every topic,
     * as in the batches of getAllClusterMetricDescriptors.
     */
    MetricDescriptor topicMessagesInGauge(Map<String, String> queryTags);

    MetricDescriptor topicMessagesInSum(Map<String, String> queryTags);

    /**
     * The no-argument overload leaves the tags to the implementation, while the map overloads
     * below let the caller fix them.
     */
    MetricDescriptor producerMessagesInGauge();

    MetricDescriptor producerMessagesInSum();

    MetricDescriptor producerMessagesInGauge(Map<String, String> queryTags);

    MetricDescriptor producerMessagesInSum(Map<String, String> queryTags);

    MetricDescriptor topicMessagesInRate(Map<String, String> queryTags);

    MetricDescriptor topicBytesInGauge(Map<String, String> queryTags);

    MetricDescriptor topicBytesInSum(Map<String, String> queryTags);

    MetricDescriptor topicBytesInRate(Map<String, String> queryTags);

    MetricDescriptor topicBytesOutGauge(Map<String, String> queryTags);

    MetricDescriptor topicBytesOutSum(Map<String, String> queryTags);

    MetricDescriptor topicBytesOutRate(Map<String, String> queryTags);

    /**
     * Group descriptors take caller tags as well; MetricUtils.byPartition keeps only the series
     * whose tags hold both a topic and a partition, so a group-level series is dropped there.
     */
    MetricDescriptor groupLag(Map<String, String> queryTags);

    MetricDescriptor groupCommittedOffset(Map<String, String> queryTags);

    /**
     * The partition value in these tags is later read with Integer.parseInt by MetricUtils, so a
     * series meant for byPartition or extractPartition needs a numeric partition rather than "%".
     */
    MetricDescriptor topicPartitionBytesInSum(Map<String, String> queryTags);

    MetricDescriptor topicPartitionBytesInRate(Map<String, String> queryTags);

    MetricDescriptor topicPartitionBytesOutSum(Map<String, String> queryTags);

    MetricDescriptor topicPartitionBytesOutRate(Map<String, String> queryTags);

    MetricDescriptor topicPartitionReplicasCount(Map<String, String> queryTags);

    MetricDescriptor topicPartitionInSyncReplicasCount(Map<String, String> queryTags);

    MetricDescriptor topicPartitionUnderReplicated(Map<String, String> queryTags);

    /**
     * Connect worker and connector descriptors without arguments; the ones below take the
     * connector task's tags from the caller.
     */
    MetricDescriptor connectWorkerUptime();

    MetricDescriptor connectorCount();

    MetricDescriptor connectorStartupAttemptsTotal();

    MetricDescriptor connectorStartupFailureTotal();

    MetricDescriptor connectorTaskCount();

    MetricDescriptor connectorTaskStartupAttemptsTotal();

    MetricDescriptor connectorTaskStartupFailureTotal();

    MetricDescriptor connectorTaskStartupSuccessTotal();

    MetricDescriptor workerCompletedRebalancesTotal();

    MetricDescriptor workerRebalanceAvgTimeMs();

    MetricDescriptor workerRebalanceMaxTimeMs();

    MetricDescriptor workerEpoch();

    MetricDescriptor workerRebalancing();

    MetricDescriptor workerTimeSinceLastRebalanceMs();

    /**
     * Each connector task descriptor receives its tag values in connectorTaskTags, which carries
     * the same "%" matching rule as any other query tag map.
     */
    MetricDescriptor connectorTaskOffsetCommitAvgTimeMs(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskOffsetCommitMaxTimeMs(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskOffsetCommitSuccessPercentage(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskOffsetCommitFailurePercentage(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskRunningRatio(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskPauseRatio(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskBatchSizeAvg(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskBatchSizeMax(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSourceTaskRecordWriteRate(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSourceTaskPollBatchSizeAvgTimeMs(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSourceTaskPollBatchSizeMaxTimeMs(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSourceTaskSourceRecordWriteTotal(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSourceTaskSourceRecordPollTotal(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSourceTaskSourceRecordPollRate(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSourceTaskSourceRecordActiveCount(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSourceTaskSourceRecordActiveCountMax(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSourceTaskSourceRecordActiveCountAvg(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSinkTaskPartitionCount(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSinkTaskSinkRecordLagMax(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSinkTaskSinkRecordSendRate(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorSinkTaskPutBatchSizeAvgTimeMs(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskLastErrorTimeStamp(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskTotalRecordFailures(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskTotalRecordErrors(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskTotalRecordSkipped(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskTotalRetries(Map<String, String> connectorTaskTags);

    MetricDescriptor connectorTaskTotalErrorsLogged(Map<String, String> connectorTaskTags);

    /**
     * Returns an Optional, so the caller has to handle the empty case for descriptors the
     * implementation has no such tags for.
     */
    Optional<Map<String, String>> getImmutableQueryTags(MetricDescriptor metricDescriptor);

    /**
     * MetricsRetrievingService reads a descriptor from the CacheIndex only when no broker node is
     * given and both this and isQueriedOnlyByIndexKey return true; all others go to the
     * MetricsCache.
     */
    boolean isDescriptorIndexed(MetricDescriptor metricDescriptor);

    boolean isQueriedOnlyByIndexKey(MetricDescriptor metricDescriptor);

    /**
     * For every descriptor where both checks above are true, this must be present and name a key
     * in the descriptor's query tags, because the retrieving service calls get() on it and looks
     * that tag up; an empty Optional there throws NoSuchElementException.
     */
    Optional<String> getIndexKeyTag(MetricDescriptor metricDescriptor);

    MetricDescriptor partitionLag(Map<String, String> queryTags);

    /**
     * The descriptors the metrics cache polls for the whole cluster, for the given batches of topic names
     * ({@code "%"} alone stands for all topics).
     */
    List<MetricDescriptor> getAllClusterMetricDescriptors(List<List<String>> topicBatches);

    /**
     * The descriptors the metrics cache polls for each broker.
     */
    Collection<MetricDescriptor> getBrokerMetricDescriptors();

    /**
     * The descriptors the metrics cache polls for the host of each broker.
     */
    Collection<MetricDescriptor> getBrokerHostMetricDescriptors();
}
