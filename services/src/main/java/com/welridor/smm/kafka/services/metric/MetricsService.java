/*
 * Serves named Kafka metric queries by turning each one into metric descriptors, built from the
 * fetcher's descriptor supplier and a tag map, and passing them to a retrieving service that reads
 * through a shared cache and index. The constructor wires the index, cache and retrieving service
 * around one fetcher and starts the cache. When the configured interval is positive, it also
 * schedules a background task that totals each group's lag and committed offsets and writes them
 * back through the same fetcher. Most public methods are one-line wrappers around cluster() or
 * broker(). close() stops the task before releasing the cache, index and fetcher.
 */
package com.welridor.smm.kafka.services.metric;

import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.common.utils.ThreadUtils;
import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.clients.ClientState;
import com.welridor.smm.kafka.services.clients.ConsumerGroupManagementService;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.cache.CacheIndex;
import com.welridor.smm.kafka.services.metric.cache.MetricsCache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The metrics of the cluster, its brokers, topics, producers, consumer groups and Kafka Connect workers, from the
 * configured {@link MetricsFetcher} through the {@link MetricsCache} (started with the service, refreshed as the
 * fetcher's {@link MetricTimeSpanController} says). The methods without a time span give the latest values.
 * Every {@code consumerGroupRefreshIntervalMs} it emits the lag and committed offsets of the consumer groups to the
 * metrics store through {@link #emitMetrics}.
 */
@Singleton
public class MetricsService implements Service {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsService.class);

    /**
     * Source of descriptors, reads and writes for everything here: the cache, the index, the
     * retrieving service and the emitter task all use it, and close() closes it last.
     */
    private final MetricsFetcher metricsFetcher;
    /**
     * Shared by the cache and the retrieving service, so both resolve descriptors the same way; it
     * is built from the fetcher's supplier before either of them.
     */
    private final CacheIndex cacheIndex;
    private final MetricsCache metricsCache;
    /**
     * Every public query ends here, through cluster() or broker().
     */
    private final MetricsRetrievingService retrievingService;
    /**
     * One-thread scheduler for the group-metric task; it is created even when the interval is zero
     * or negative, so close() always has an executor to stop.
     */
    private final ScheduledExecutorService consumerMetricsEmitter;

    /**
     * The order of steps matters: the index must exist before the cache and the retrieving service
     * that take it, and the cache is started before any query can reach it. The group service
     * comes through a Provider whose get() is called inside each scheduled run, not here, so it is
     * looked up at run time.
     */
    @Inject
    public MetricsService(MetricsFetcher metricsFetcher,
                          KafkaMetricsConfig config,
                          BrokerManagementService brokerManagementService,
                          TopicManagementService topicManagementService,
                          Provider<ConsumerGroupManagementService> consumerGroupManagementService) {
        this.metricsFetcher = metricsFetcher;
        this.cacheIndex = new CacheIndex(metricsFetcher.getMetricDescriptorSupplier(), config);
        this.metricsCache = new MetricsCache(metricsFetcher, config, brokerManagementService, topicManagementService, cacheIndex);
        this.retrievingService = new MetricsRetrievingService(metricsFetcher, metricsCache, cacheIndex);
        // Starting the cache here means it runs from construction on; close() is the matching
        // stop.
        metricsCache.start();
        this.consumerMetricsEmitter = ThreadUtils.createScheduledExecutorService(1, "consumer-metrics-emitter-%d", true);
        long interval = config.getConsumerGroupRefreshIntervalMs();
        // A zero or negative interval turns emission off. With fixed delay, the first run starts
        // one interval after construction and each later run one interval after the previous one
        // ends, so runs never overlap; 60000, for example, gives a first run after about 60 s and
        // then one 60 s after each finish.
        if (interval > 0) {
            consumerMetricsEmitter.scheduleWithFixedDelay(() -> emitConsumerGroupMetrics(consumerGroupManagementService.get()),
                    interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds one map holding two descriptors per group, lag and committed offset tagged with the
     * group id, and emits it in a single call once all groups are summed. Any exception, from
     * listing groups or from the emit, is caught and logged. This also keeps the scheduled task
     * alive, since a periodic task that throws is not run again.
     */
    private void emitConsumerGroupMetrics(ConsumerGroupManagementService consumerGroupManagementService) {
        Map<MetricDescriptor, Long> metrics = new HashMap<>();
        try {
            for (ConsumerGroupInfo group : consumerGroupManagementService.consumerGroups(ClientState.all)) {
                long lag = 0L;
                long committedOffset = 0L;
                for (Map<Integer, PartitionAssignment> assignments : group.topicPartitionAssignments().values()) {
                    for (PartitionAssignment assignment : assignments.values()) {
                        // Each partition's lag and offset are clamped at zero before adding, so
                        // negative values count as nothing: lags 5, -1 and 3 across a group's
                        // partitions give a group lag of 8. The sums span every topic the group
                        // has assignments for; a group with none still gets two entries of 0.
                        lag += Math.max(assignment.lag(), 0L);
                        committedOffset += Math.max(assignment.offset(), 0L);
                    }
                }
                metrics.put(supplier().groupLag(tags("group", group.id())), lag);
                metrics.put(supplier().groupCommittedOffset(tags("group", group.id())), committedOffset);
            }
            // The map is sent only here, so if any group fails part way nothing is emitted; the
            // boolean result is not checked.
            emitMetrics(metrics);
        } catch (Exception e) {
            // Each summed group adds two entries, so size()/2 counts the groups summed before the
            // failure, or all of them if the emit itself failed.
            LOG.warn("Failed to emit the metrics of {} consumer groups", metrics.size() / 2, e);
        }
    }

    public MetricsFetcher getMetricsFetcher() {
        return metricsFetcher;
    }

    /**
     * Passes the map straight to the fetcher and returns its result; exceptions from the fetcher
     * reach the caller unchanged, unlike in the scheduled task.
     */
    public boolean emitMetrics(Map<MetricDescriptor, Long> metrics) throws Exception {
        return metricsFetcher.emitMetrics(metrics);
    }

    /**
     * Builds one descriptor per topic, each with a single topic tag, and asks for all of them in
     * one cluster read; an empty topic collection yields an empty descriptor list.
     */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getTopicMessagesInSum(TimeSpan timeSpan, Collection<String> topics) {
        return cluster(timeSpan, forEach(topics, "topic", supplier()::topicMessagesInSum));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getTopicBytesInSum(TimeSpan timeSpan, Collection<String> topics) {
        return cluster(timeSpan, forEach(topics, "topic", supplier()::topicBytesInSum));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getTopicBytesOutSum(TimeSpan timeSpan, Collection<String> topics) {
        return cluster(timeSpan, forEach(topics, "topic", supplier()::topicBytesOutSum));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getTopicPartitionBytesInSum(TimeSpan timeSpan, Collection<String> topics) {
        // forEach hands the lambda a one-entry map, so t.get("topic") is the topic itself; the
        // extra partition tag "%" makes each descriptor cover every partition of that topic.
        return cluster(timeSpan, forEach(topics, "topic", t -> supplier().topicPartitionBytesInSum(tags("topic", t.get("topic"), "partition", "%"))));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getTopicPartitionBytesOutSum(TimeSpan timeSpan, Collection<String> topics) {
        return cluster(timeSpan, forEach(topics, "topic", t -> supplier().topicPartitionBytesOutSum(tags("topic", t.get("topic"), "partition", "%"))));
    }

    /** {@code "%"} stands for any client or topic */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getProducerInMessagesSum(TimeSpan timeSpan, String clientId, String topic) {
        return cluster(timeSpan, supplier().producerMessagesInSum(tags("clientId", clientId, "topic", topic, "partition", "%")));
    }

    /**
     * Fixes topic and partition to "%", so the result covers one client across all topics and
     * partitions; getAllProducerInMessagesGauge below is the mirror, with the client open and the
     * topic fixed.
     */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getProducerInMessagesGauge(TimeSpan timeSpan, String clientId) {
        return cluster(timeSpan, supplier().producerMessagesInGauge(tags("clientId", clientId, "topic", "%", "partition", "%")));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getAllProducerInMessagesGauge(TimeSpan timeSpan, String topic) {
        return cluster(timeSpan, supplier().producerMessagesInGauge(tags("clientId", "%", "topic", topic, "partition", "%")));
    }

    /**
     * Reads the same group-tagged descriptors that emitConsumerGroupMetrics writes, one per group
     * name.
     */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getCumulativeLag(TimeSpan timeSpan, Collection<String> groups) {
        return cluster(timeSpan, forEach(groups, "group", supplier()::groupLag));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getCumulativeCommittedOffsets(TimeSpan timeSpan, Collection<String> groups) {
        return cluster(timeSpan, forEach(groups, "group", supplier()::groupCommittedOffset));
    }

    /**
     * Open topic and partition tags select every partition of the one group rather than the group
     * total.
     */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getPartitionLagForGroup(TimeSpan timeSpan, String group) {
        return cluster(timeSpan, supplier().partitionLag(tags("group", group, "topic", "%", "partition", "%")));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getPartitionCommittedOffsetsForGroup(TimeSpan timeSpan, String group) {
        return cluster(timeSpan, supplier().groupCommittedOffset(tags("group", group, "topic", "%", "partition", "%")));
    }

    /**
     * The Connect worker and connector totals take no tags, so each passes the supplier's untagged
     * descriptor to a cluster read.
     */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> getWorkerUptime(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().connectWorkerUptime());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getConnectorCount(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().connectorCount());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getConnectorStartupAttemptsTotal(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().connectorStartupAttemptsTotal());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getConnectorStartupFailureTotal(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().connectorStartupFailureTotal());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getConnectTaskCount(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().connectorTaskCount());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getConnectTaskStartupAttemptsTotal(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().connectorTaskStartupAttemptsTotal());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getConnectTaskStartupFailureTotal(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().connectorTaskStartupFailureTotal());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getConnectTaskStartupSuccessTotal(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().connectorTaskStartupSuccessTotal());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getWorkerCompletedRebalancesTotal(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().workerCompletedRebalancesTotal());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getWorkerRebalanceAvgTimeMs(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().workerRebalanceAvgTimeMs());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getWorkerRebalanceMaxTimeMs(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().workerRebalanceMaxTimeMs());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getWorkerEpoch(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().workerEpoch());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Short>> getWorkerRebalancing(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().workerRebalancing());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> getWorkerTimeSinceLastRebalanceMs(TimeSpan timeSpan) {
        return cluster(timeSpan, supplier().workerTimeSinceLastRebalanceMs());
    }

    /**
     * Connector task queries tag by connector name and by the task id as a decimal string, through
     * task(); task 3 of connector files-sink gives {connectorName=files-sink, connectorTaskId=3}.
     */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorTaskOffsetCommitAvgTimeMs(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskOffsetCommitAvgTimeMs(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorTaskOffsetCommitMaxTimeMs(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskOffsetCommitMaxTimeMs(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> connectorTaskOffsetCommitSuccessPercentage(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskOffsetCommitSuccessPercentage(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> connectorTaskOffsetCommitFailurePercentage(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskOffsetCommitFailurePercentage(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> connectorTaskRunningRatio(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskRunningRatio(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> connectorTaskPauseRatio(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskPauseRatio(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> connectorTaskBatchSizeAvg(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskBatchSizeAvg(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> connectorTaskBatchSizeMax(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskBatchSizeMax(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> connectorSourceTaskRecordWriteRate(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSourceTaskRecordWriteRate(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSourceTaskPollBatchSizeAvgTimeMs(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSourceTaskPollBatchSizeAvgTimeMs(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSourceTaskPollBatchSizeMaxTimeMs(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSourceTaskPollBatchSizeMaxTimeMs(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSourceTaskSourceRecordWriteTotal(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSourceTaskSourceRecordWriteTotal(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSourceTaskSourceRecordPollTotal(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSourceTaskSourceRecordPollTotal(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> connectorSourceTaskSourceRecordPollRate(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSourceTaskSourceRecordPollRate(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSourceTaskSourceRecordActiveCount(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSourceTaskSourceRecordActiveCount(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSourceTaskSourceRecordActiveCountMax(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSourceTaskSourceRecordActiveCountMax(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSourceTaskSourceRecordActiveCountAvg(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSourceTaskSourceRecordActiveCountAvg(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSinkTaskPartitionCount(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSinkTaskPartitionCount(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSinkTaskSinkRecordLagMax(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSinkTaskSinkRecordLagMax(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> connectorSinkTaskSinkRecordSendRate(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSinkTaskSinkRecordSendRate(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorSinkTaskPutBatchSizeAvgTimeMs(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorSinkTaskPutBatchSizeAvgTimeMs(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorTaskLastErrorTimeStamp(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskLastErrorTimeStamp(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorTaskTotalRecordFailures(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskTotalRecordFailures(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorTaskTotalRecordErrors(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskTotalRecordErrors(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorTaskTotalRecordSkipped(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskTotalRecordSkipped(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorTaskTotalRetries(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskTotalRetries(task(connectorName, taskId)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorTaskTotalErrorsLogged(TimeSpan timeSpan, String connectorName, int taskId) {
        return cluster(timeSpan, supplier().connectorTaskTotalErrorsLogged(task(connectorName, taskId)));
    }

    /**
     * Broker queries always read the latest value for the one broker; none of them takes a time
     * span.
     */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getBrokerBytesInRate(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().brokerBytesInRate());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getBrokerBytesOutRate(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().brokerBytesOutRate());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getBrokerProduceRequestRate(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().brokerProduceRequestRate());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getZookeeperSessionExpiryRate(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().zookeeperSessionExpiryRate());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getBrokerIsrShrinksRate(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().brokerIsrShrinksRate());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getBrokerRequestHandlerPoolAvgIdlePercent(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().brokerRequestHandlerPoolAvgIdlePercent());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getBrokerNetworkProcessorAvgIdlePercent(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().brokerNetworkProcessorAvgIdlePercent());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> getBrokerProduceRequestLatency(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().brokerProduceRequestLatency());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Double>> getBrokerFetchConsumerRequestLatency(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().brokerFetchConsumerRequestLatency());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> getBrokerPartitionCount(BrokerNode brokerNode) {
        return broker(brokerNode, supplier().brokerPartitionCount());
    }

    /**
     * Cluster gauges without a time span pass TimeSpan.EMPTY, which asks for the latest value.
     */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getLeaderElectionRate() {
        return cluster(TimeSpan.EMPTY, supplier().leaderElectionRate());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getClusterRequestHandlerPoolAvgIdlePercent() {
        return cluster(TimeSpan.EMPTY, supplier().clusterRequestHandlerPoolAvgIdlePercent());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getClusterNetworkProcessorAvgIdlePercent() {
        return cluster(TimeSpan.EMPTY, supplier().clusterNetworkProcessorAvgIdlePercent());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> getTotalOfflinePartitionsCount() {
        return cluster(TimeSpan.EMPTY, supplier().totalOfflinePartitionsCount());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> getUnderReplicatedPartitions() {
        return cluster(TimeSpan.EMPTY, supplier().underReplicatedPartitions());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> uncleanLeaderElectionsGauge() {
        return cluster(TimeSpan.EMPTY, supplier().uncleanLeaderElectionsGauge());
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Short>> getActiveControllerCount() {
        return cluster(TimeSpan.EMPTY, supplier().activeControllerCount());
    }

    /**
     * Latest value for a single topic, tagged with its name only, without the partition tag that
     * the partition-level methods below add.
     */
    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getTopicBytesInRate(String topic) {
        return cluster(TimeSpan.EMPTY, supplier().topicBytesInRate(tags("topic", topic)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getTopicBytesOutRate(String topic) {
        return cluster(TimeSpan.EMPTY, supplier().topicBytesOutRate(tags("topic", topic)));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getTopicPartitionBytesInRate(String topic) {
        return cluster(TimeSpan.EMPTY, supplier().topicPartitionBytesInRate(tags("topic", topic, "partition", "%")));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Float>> getTopicPartitionBytesOutRate(String topic) {
        return cluster(TimeSpan.EMPTY, supplier().topicPartitionBytesOutRate(tags("topic", topic, "partition", "%")));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> getTopicPartitionReplicasCount(String topic) {
        return cluster(TimeSpan.EMPTY, supplier().topicPartitionReplicasCount(tags("topic", topic, "partition", "%")));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> getTopicPartitionInSyncReplicasCount(String topic) {
        return cluster(TimeSpan.EMPTY, supplier().topicPartitionInSyncReplicasCount(tags("topic", topic, "partition", "%")));
    }

    public Map<MetricDescriptor, MetricTsToDataSortedMap<Integer>> getTopicPartitionUnderReplicated(String topic) {
        return cluster(TimeSpan.EMPTY, supplier().topicPartitionUnderReplicated(tags("topic", topic, "partition", "%")));
    }
    /**
     * Fetched from the fetcher on each call instead of held in a field; the constructor gives the
     * cache index the same supplier.
     */
    private MetricDescriptorSupplier supplier() {
        return metricsFetcher.getMetricDescriptorSupplier();
    }

    /**
     * The varargs form lets single-descriptor callers skip building a list; calls that already
     * hold a List resolve to the overload below, since a List is not a MetricDescriptor.
     */
    private <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> cluster(TimeSpan timeSpan, MetricDescriptor... descriptors) {
        return cluster(timeSpan, Arrays.asList(descriptors));
    }

    private <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> cluster(TimeSpan timeSpan, List<MetricDescriptor> descriptors) {
        return retrievingService.getClusterMetrics(timeSpan, descriptors);
    }

    /**
     * Wraps the one descriptor in a singleton set and fixes the span to EMPTY, so the latest value
     * comes back keyed by that descriptor.
     */
    private <T> Map<MetricDescriptor, MetricTsToDataSortedMap<T>> broker(BrokerNode brokerNode, MetricDescriptor descriptor) {
        return retrievingService.getBrokerMetrics(brokerNode, TimeSpan.EMPTY, Collections.singleton(descriptor));
    }

    /**
     * The task id becomes its decimal string because tag values are strings.
     */
    private static Map<String, String> task(String connectorName, int taskId) {
        return tags("connectorName", connectorName, "connectorTaskId", String.valueOf(taskId));
    }

    private static List<MetricDescriptor> forEach(Collection<String> values, String tag,
                                                  Function<Map<String, String>, MetricDescriptor> descriptor) {
        // Keeps the input order and applies the function once per value; duplicate values give
        // duplicate descriptors in the list.
        return values.stream().map(value -> descriptor.apply(tags(tag, value))).collect(Collectors.toList());
    }

    /**
     * Reads the arguments as key, value pairs: tags("group", "g1", "topic", "%") gives {group=g1,
     * topic=%}. An odd count throws ArrayIndexOutOfBoundsException at the last key, and a repeated
     * key keeps its later value.
     */
    private static Map<String, String> tags(String... keysAndValues) {
        Map<String, String> tags = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            tags.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return tags;
    }

    @Override
    public void close() throws Exception {
        // The emitter stops first so no scheduled run can emit through a fetcher that is being
        // closed; the cache and the index follow, and the fetcher they both read from closes last.
        ThreadUtils.terminateExecutors(Collections.singleton(consumerMetricsEmitter), 3L);
        metricsCache.close();
        cacheIndex.close();
        metricsFetcher.close();
    }
}
