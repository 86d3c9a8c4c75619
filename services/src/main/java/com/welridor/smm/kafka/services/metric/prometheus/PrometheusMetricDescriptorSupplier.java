/*
 * Maps each metric the abstract supplier asks for to a MetricDescriptor built by
 * MetricUtils.createMetric from either a bare Prometheus metric name or a full PromQL expression,
 * plus a value type and, for most metrics, an aggregate function and query labels. Each method
 * builds a new descriptor on every call. The only state is one index map made during construction.
 * That map records four summed byte or message descriptors with a primary-key tag for each, and
 * isDescriptorIndexed, isQueriedOnlyByIndexKey and getIndexKeyTag all look a caller's descriptor
 * up in it by metric name and aggregate function alone.
 */
package com.welridor.smm.kafka.services.metric.prometheus;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welridor.smm.kafka.services.metric.AbstractMetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.AggregateFunction;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricUtils;
import com.welridor.smm.kafka.services.metric.MetricValueType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class PrometheusMetricDescriptorSupplier extends AbstractMetricDescriptorSupplier {

    /**
     * Tag names used as query label keys; TOPIC and CLIENT_ID are also the primary-key values
     * stored in the index map and returned by getIndexKeyTag.
     */
    public static final String HOSTNAME = "hostname";
    public static final String INSTANCE = "instance";
    public static final String TOPIC = "topic";
    public static final String PARTITION = "partition";
    public static final String CLIENT_ID = "clientId";
    public static final String GROUP = "group";
    public static final String CONNECTOR = "connector";
    public static final String TASK = "task";

    /**
     * Token placed where PromQL expects the minute count of a range selector, as in "[" + token +
     * "m]". Expressions that contain it are not valid PromQL until the token is replaced with a
     * number; for example, 5 turns it into [5m].
     */
    public static final String REPLACE_GRANULARITY_MINUTES = "[REPLACE_GRANULARITY_MINUTES]";
    /**
     * Label keys that producer descriptors are queried by when the caller gives no labels;
     * createAllProducerTpLabels maps each key to the wildcard %. The list is wrapped as
     * unmodifiable, so that default cannot change at runtime.
     */
    public static final List<String> PRODUCER_TP_TAG = Collections.unmodifiableList(Arrays.asList(CLIENT_ID, PARTITION, TOPIC));

    /**
     * Filled once per instance by this field initializer while the object is constructed. The
     * lookup methods iterate it, and getIndexableMetricDescriptors hands it out directly.
     */
    private final Map<MetricDescriptor, String> indexableDescriptorToPrimaryKeyTagMap = getIndexableDescriptorToPrimaryKeyTagMap();

    /**
     * Builds the index by calling the class's own descriptor methods, so the stored names and
     * aggregate functions are exactly what those public methods produce. The topic entries carry
     * {topic: %} and the producer entry carries all three producer tags set to %. Matching never
     * looks at tags, so these values only show in what getIndexableMetricDescriptors returns. The
     * class is final, so these calls cannot reach a subclass override while construction is still
     * under way.
     */
    private Map<MetricDescriptor, String> getIndexableDescriptorToPrimaryKeyTagMap() {
        final ImmutableMap<String, String> topicTags = ImmutableMap.of(TOPIC, "%");
        final ImmutableMap<String, String> clientTags = ImmutableMap.of(TOPIC, "%", CLIENT_ID, "%", PARTITION, "%");

        Map<MetricDescriptor, String> indexableDescriptorToPrimaryKeyMap = Maps.newHashMap();
        // Each value is the tag that getIndexKeyTag reports for the matching metric: topic for the
        // three topic totals, clientId for the producer total.
        indexableDescriptorToPrimaryKeyMap.put(topicBytesOutSum(topicTags), TOPIC);
        indexableDescriptorToPrimaryKeyMap.put(topicBytesInSum(topicTags), TOPIC);
        indexableDescriptorToPrimaryKeyMap.put(topicMessagesInSum(topicTags), TOPIC);
        indexableDescriptorToPrimaryKeyMap.put(producerMessagesInSum(clientTags), CLIENT_ID);
        return indexableDescriptorToPrimaryKeyMap;
    }

    @Override
    public MetricDescriptor brokerBytesInSum() {
        // Broker sums pass the bare counter name with SUM_OVER_TIME. clusterBytesInSum reuses the
        // same name with SUM_SUM_OVER_TIME, so the aggregate function is the only field that tells
        // the two descriptors apart.
        return MetricUtils.createMetric("broker_bytesinpersec_total", MetricValueType.LONG, AggregateFunction.SUM_OVER_TIME, true);
    }

    @Override
    public MetricDescriptor brokerBytesInRate() {
        // Fifteen-minute rate series are read as FLOAT and need no aggregate function at broker
        // level.
        return MetricUtils.createMetric("broker_bytesinpersec_fifteenminuterate", MetricValueType.FLOAT);
    }

    @Override
    public MetricDescriptor brokerBytesOutSum() {
        return MetricUtils.createMetric("broker_bytesoutpersec_total", MetricValueType.LONG, AggregateFunction.SUM_OVER_TIME, true);
    }

    @Override
    public MetricDescriptor brokerBytesOutRate() {
        return MetricUtils.createMetric("broker_bytesoutpersec_fifteenminuterate", MetricValueType.FLOAT);
    }

    @Override
    public MetricDescriptor brokerMessagesInSum() {
        return MetricUtils.createMetric("broker_messagesinpersec_total", MetricValueType.LONG, AggregateFunction.SUM_OVER_TIME);
    }

    @Override
    public MetricDescriptor brokerMessagesInRate() {
        return MetricUtils.createMetric("broker_messagesinpersec_fifteenminuterate", MetricValueType.FLOAT);
    }

    @Override
    public MetricDescriptor brokerIsrShrinksRate() {
        return MetricUtils.createMetric("broker_isrshrinkspersec_fifteenminuterate", MetricValueType.FLOAT);
    }

    @Override
    public MetricDescriptor brokerPartitionCount() {
        // Partition and leader counts are typed INT; the 99th-percentile latencies below are
        // DOUBLE.
        return MetricUtils.createMetric("broker_partitioncount", MetricValueType.INT);
    }

    @Override
    public MetricDescriptor brokerLeaderCount() {
        return MetricUtils.createMetric("broker_leadercount", MetricValueType.INT);
    }

    @Override
    public MetricDescriptor brokerNetworkProcessorAvgIdlePercent() {
        return MetricUtils.createMetric("broker_networkprocessoravgidlepercent", MetricValueType.FLOAT);
    }

    @Override
    public MetricDescriptor brokerProduceRequestRate() {
        return MetricUtils.createMetric("broker_totalproducerequestspersec_fifteenminuterate", MetricValueType.FLOAT);
    }

    @Override
    public MetricDescriptor brokerProduceRequestLatency() {
        return MetricUtils.createMetric("broker_totaltimems_produce_99thpercentile", MetricValueType.DOUBLE);
    }

    @Override
    public MetricDescriptor brokerFetchConsumerRequestLatency() {
        return MetricUtils.createMetric("broker_totaltimems_fetchconsumer_99thpercentile", MetricValueType.DOUBLE);
    }

    @Override
    public MetricDescriptor brokerRequestHandlerPoolAvgIdlePercent() {
        return MetricUtils.createMetric("broker_requesthandleravgidlepercent_fifteenminuterate", MetricValueType.FLOAT);
    }

    @Override
    public MetricDescriptor zookeeperSessionExpiryRate() {
        return MetricUtils.createMetric("broker_zookeeperexpirespersec_fifteenminuterate", MetricValueType.FLOAT);
    }

    @Override
    public MetricDescriptor cpuIdle() {
        // irate over a 5-minute window takes the per-second rate of idle CPU seconds from the last
        // two samples. sum by (instance) then adds that rate across every CPU and leaves one
        // series per host; for example, four cores each idle half the time give 2.0.
        return MetricUtils.createMetric("sum by (instance) (irate(node_cpu_seconds_total{mode=\"idle\"}[5m]))", MetricValueType.FLOAT, AggregateFunction.RANGE);
    }

    @Override
    public MetricDescriptor cpuPercentage() {
        // avg by (instance) averages the per-CPU busy percentage. A core with an idle rate of 0.75
        // gives 100 - 75 = 25, and cores at 25 and 75 average to 50.
        return MetricUtils.createMetric("avg by (instance)(100 - 100 * irate(node_cpu_seconds_total{mode=\"idle\"}[5m]))", MetricValueType.FLOAT, AggregateFunction.RANGE);
    }

    @Override
    public MetricDescriptor loadFive() {
        // Host-level gauges read node_ series directly, each with the RANGE aggregate function.
        return MetricUtils.createMetric("node_load5", MetricValueType.FLOAT, AggregateFunction.RANGE);
    }

    @Override
    public MetricDescriptor memFree() {
        return MetricUtils.createMetric("node_memory_MemAvailable_bytes", MetricValueType.FLOAT, AggregateFunction.RANGE);
    }

    @Override
    public MetricDescriptor memTotal() {
        return MetricUtils.createMetric("node_memory_MemTotal_bytes", MetricValueType.FLOAT, AggregateFunction.RANGE);
    }

    @Override
    public MetricDescriptor memFreePercent() {
        // Divides available memory by total memory; 4 GiB available out of 16 GiB gives 100 * 4 /
        // 16 = 25. The empty {} selectors match every series of each name.
        return MetricUtils.createMetric("100 * node_memory_MemAvailable_bytes{} / node_memory_MemTotal_bytes{}", MetricValueType.FLOAT, AggregateFunction.RANGE);
    }

    @Override
    public MetricDescriptor diskPercent() {
        // Computes the used share of each filesystem and averages it per host. Avail 30 of size
        // 120 gives 100 - 25 = 75, and filesystems at 75 and 25 average to 50.
        return MetricUtils.createMetric("avg by (instance) (100 - (node_filesystem_avail_bytes{}/node_filesystem_size_bytes{} * 100))", MetricValueType.FLOAT, AggregateFunction.RANGE);
    }

    @Override
    public MetricDescriptor diskWriteBps() {
        // rate over 5 minutes gives bytes written per second for each disk, and sum by (instance)
        // adds them per host; 300 MB written by one disk within the window is 1 MB/s.
        return MetricUtils.createMetric("sum by (instance) (rate(node_disk_written_bytes_total{}[5m]))", MetricValueType.FLOAT, AggregateFunction.RANGE);
    }

    @Override
    public MetricDescriptor diskReadBps() {
        return MetricUtils.createMetric("sum by (instance) (rate(node_disk_read_bytes_total{}[5m]))", MetricValueType.FLOAT, AggregateFunction.RANGE);
    }

    @Override
    public MetricDescriptor clusterBytesInSum() {
        // Cluster byte totals reuse the broker counter name and switch to SUM_SUM_OVER_TIME. They
        // keep the boolean flag that the broker byte sums also pass.
        return MetricUtils.createMetric("broker_bytesinpersec_total", MetricValueType.LONG, AggregateFunction.SUM_SUM_OVER_TIME, true);
    }

    @Override
    public MetricDescriptor clusterBytesOutSum() {
        return MetricUtils.createMetric("broker_bytesoutpersec_total", MetricValueType.LONG, AggregateFunction.SUM_SUM_OVER_TIME,true);
    }

    @Override
    public MetricDescriptor clusterProduceRequestRate() {
        // Cluster rates reuse the broker rate series with SUM to combine brokers. The
        // idle-percentage methods below use AVG instead, so their result stays in 0 to 100 rather
        // than growing with the number of brokers.
        return MetricUtils.createMetric("broker_totalproducerequestspersec_fifteenminuterate", MetricValueType.FLOAT, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor clusterFetchRequestRate() {
        return MetricUtils.createMetric("broker_totalfetchrequestspersec_fifteenminuterate", MetricValueType.FLOAT, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor clusterRequestHandlerPoolAvgIdlePercent() {
        return MetricUtils.createMetric("broker_requesthandleravgidlepercent_fifteenminuterate", MetricValueType.FLOAT, AggregateFunction.AVG);
    }

    @Override
    public MetricDescriptor clusterNetworkProcessorAvgIdlePercent() {
        return MetricUtils.createMetric("broker_networkprocessoravgidlepercent", MetricValueType.FLOAT, AggregateFunction.AVG);
    }

    @Override
    public MetricDescriptor leaderElectionRate() {
        return MetricUtils.createMetric("broker_leaderelectionrateandtimems_fifteenminuterate", MetricValueType.FLOAT, AggregateFunction.SUM);
    }


    @Override
    public MetricDescriptor activeControllerCount() {
        // SUM across brokers gives the total of active controllers reported in the cluster, read
        // as SHORT.
        return MetricUtils.createMetric("broker_activecontrollercount", MetricValueType.SHORT, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor uncleanLeaderElectionsGauge() {
        // Gauge variants carry a full PromQL expression with QUERY_RANGE. sum_over_time adds every
        // sample of the counter inside a window of REPLACE_GRANULARITY_MINUTES minutes, so samples
        // 3, 3 and 4 in the window give 10.
        return MetricUtils.createMetric("sum_over_time(broker_uncleanleaderelectionspersec_total{}[" + REPLACE_GRANULARITY_MINUTES + "m])", MetricValueType.INT, AggregateFunction.QUERY_RANGE);
    }

    @Override
    public MetricDescriptor totalOfflinePartitionsCount() {
        return MetricUtils.createMetric("broker_offlinepartitionscount", MetricValueType.INT, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor underReplicatedPartitions() {
        return MetricUtils.createMetric("broker_underreplicatedpartitions", MetricValueType.INT, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor topicMessagesInGauge(final Map<String, String> queryLabels) {
        // Uses the same sum_over_time shape as the unclean-election gauge; the caller's labels go
        // to createMetric as a separate map and are not written into the empty {} selector.
        return MetricUtils.createMetric("sum_over_time(topic_messagesinpersec_total{}[" + REPLACE_GRANULARITY_MINUTES + "m])", MetricValueType.LONG, queryLabels, AggregateFunction.QUERY_RANGE);
    }

    @Override
    public MetricDescriptor topicMessagesInSum(final Map<String, String> queryLabels) {
        // Topic sums pass the bare counter with SUM_SUM_OVER_TIME. This name and aggregate
        // function pair matches an index entry, so a descriptor from here counts as indexed
        // whatever labels it carries.
        return MetricUtils.createMetric("topic_messagesinpersec_total", MetricValueType.LONG, true, queryLabels, AggregateFunction.SUM_SUM_OVER_TIME);
    }

    @Override
    public MetricDescriptor producerMessagesInGauge() {
        // Defaults to all three producer tags set to %, through a map that
        // createAllProducerTpLabels builds new for each call.
        return producerMessagesInGauge(createAllProducerTpLabels());
    }

    @Override
    public MetricDescriptor producerMessagesInSum() {
        return producerMessagesInSum(createAllProducerTpLabels());
    }

    @Override
    public MetricDescriptor producerMessagesInGauge(final Map<String, String> queryLabels) {
        return MetricUtils.createMetric("sum_over_time(broker_producer_messagesinpersec_total{}[" + REPLACE_GRANULARITY_MINUTES + "m])", MetricValueType.LONG, queryLabels, AggregateFunction.QUERY_RANGE);
    }

    @Override
    public MetricDescriptor producerMessagesInSum(final Map<String, String> queryLabels) {
        // Uses SUM_OVER_TIME rather than the topic sums' SUM_SUM_OVER_TIME. The index entry is
        // built through this same method, so a change to the name or function here carries over to
        // the lookup.
        return MetricUtils.createMetric("broker_producer_messagesinpersec_total", MetricValueType.LONG, true, queryLabels, AggregateFunction.SUM_OVER_TIME);
    }

    @Override
    public MetricDescriptor topicMessagesInRate(final Map<String, String> queryLabels) {
        // Rate variants read the fifteen-minute rate series as FLOAT and combine matching series
        // with SUM.
        return MetricUtils.createMetric("topic_messagesinpersec_fifteenminuterate", MetricValueType.FLOAT, queryLabels, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor topicBytesInGauge(final Map<String, String> queryLabels) {
        return MetricUtils.createMetric("sum_over_time(topic_bytesinpersec_total{}[" + REPLACE_GRANULARITY_MINUTES + "m])", MetricValueType.LONG, queryLabels, AggregateFunction.QUERY_RANGE);
    }

    @Override
    public MetricDescriptor topicBytesInSum(final Map<String, String> queryLabels) {
        return MetricUtils.createMetric("topic_bytesinpersec_total", MetricValueType.LONG, true, queryLabels, AggregateFunction.SUM_SUM_OVER_TIME);
    }

    @Override
    public MetricDescriptor topicBytesInRate(final Map<String, String> topicLabel) {
        return MetricUtils.createMetric("topic_bytesinpersec_fifteenminuterate", MetricValueType.FLOAT, topicLabel, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor topicBytesOutGauge(final Map<String, String> queryTags) {
        return MetricUtils.createMetric("sum_over_time(topic_bytesoutpersec_total{}[" + REPLACE_GRANULARITY_MINUTES + "m])", MetricValueType.LONG, queryTags, AggregateFunction.QUERY_RANGE);
    }

    @Override
    public MetricDescriptor topicBytesOutSum(final Map<String, String> queryTags) {
        return MetricUtils.createMetric("topic_bytesoutpersec_total", MetricValueType.LONG, true, queryTags, AggregateFunction.SUM_SUM_OVER_TIME);
    }

    @Override
    public MetricDescriptor topicBytesOutRate(final Map<String, String> queryTags) {
        return MetricUtils.createMetric("topic_bytesoutpersec_fifteenminuterate", MetricValueType.FLOAT, queryTags, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor groupLag(final Map<String, String> queryTags) {
        // Over the window, each side sums its samples: max without(instance) reduces partition end
        // offsets to one series per partition, and max by (group,partition,topic) reduces
        // committed offsets to one series per group and partition. ignoring(group, instance, job)
        // pairs them on the remaining labels, and group_right keeps the right side's group label,
        // so one end-offset series can match many groups. With one sample each, an end offset of
        // 1000 and a committed offset of 940 give a lag of 60.
        return MetricUtils.createMetric("((max without(instance) (sum_over_time(partition_log_endoffset[" + REPLACE_GRANULARITY_MINUTES + "m]))) - " +
                "ignoring(group, instance, job) group_right max by (group,partition,topic) (sum_over_time(group_committed_offset{}[" + REPLACE_GRANULARITY_MINUTES + "m])))", MetricValueType.LONG, queryTags, AggregateFunction.QUERY_RANGE);
    }

    @Override
    public MetricDescriptor groupCommittedOffset(final Map<String, String> queryTags) {
        // Takes each series' highest committed offset inside the window, then the highest across
        // series for each group, partition and topic; samples 90, 120 and 110 give 120.
        return MetricUtils.createMetric("max by (group,partition,topic) (max_over_time(group_committed_offset{}[" + REPLACE_GRANULARITY_MINUTES + "m]))", MetricValueType.LONG, queryTags, AggregateFunction.QUERY_RANGE);
    }

    @Override
    public MetricDescriptor topicPartitionBytesInSum(final Map<String, String> queryTags) {
        // Partition-level counterparts of the topic byte metrics use the same aggregate functions.
        // Their names are not in the index, so isDescriptorIndexed returns false for them.
        return MetricUtils.createMetric("topic_partition_bytesinpersec_total", MetricValueType.LONG, true, queryTags, AggregateFunction.SUM_SUM_OVER_TIME);
    }

    @Override
    public MetricDescriptor topicPartitionBytesInRate(final Map<String, String> queryTags) {
        return MetricUtils.createMetric("topic_partition_bytesinpersec_fifteenminuterate", MetricValueType.FLOAT, queryTags, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor topicPartitionBytesOutSum(final Map<String, String> queryTags) {
        return MetricUtils.createMetric("topic_partition_bytesoutpersec_total", MetricValueType.LONG, true, queryTags, AggregateFunction.SUM_SUM_OVER_TIME);
    }

    @Override
    public MetricDescriptor topicPartitionBytesOutRate(final Map<String, String> queryTags) {
        return MetricUtils.createMetric("topic_partition_bytesoutpersec_fifteenminuterate", MetricValueType.FLOAT, queryTags, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor topicPartitionReplicasCount(final Map<String, String> queryTags) {
        // Replica and in-sync counts are INT and summed across the series that match the caller's
        // tags.
        return MetricUtils.createMetric("topic_partition_replicascount", MetricValueType.INT, queryTags, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor topicPartitionInSyncReplicasCount(final Map<String, String> queryTags) {
        return MetricUtils.createMetric("topic_partition_insyncreplicascount", MetricValueType.INT, queryTags, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor topicPartitionUnderReplicated(final Map<String, String> queryTags) {
        return MetricUtils.createMetric("topic_partition_underreplicated", MetricValueType.INT, queryTags, AggregateFunction.SUM);
    }

    @Override
    public MetricDescriptor connectWorkerUptime() {
        // Gives the seconds since the process started: with time() at 1000 and a start time of
        // 400, the value is 600. No aggregate function is set.
        return MetricUtils.createMetric("time() - process_start_time_seconds", MetricValueType.DOUBLE);
    }

    @Override
    public MetricDescriptor connectorCount() {
        // Connect worker metrics are bare names with neither labels nor an aggregate function.
        return MetricUtils.createMetric("kafka_connect_worker_connector_count", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor connectorStartupAttemptsTotal() {
        return MetricUtils.createMetric("kafka_connect_worker_connector_startup_attempts_total", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor connectorStartupFailureTotal() {
        return MetricUtils.createMetric("kafka_connect_worker_connector_startup_failure_total", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor connectorTaskCount() {
        return MetricUtils.createMetric("kafka_connect_worker_task_count", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor connectorTaskStartupAttemptsTotal() {
        return MetricUtils.createMetric("kafka_connect_worker_task_startup_attempts_total", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor connectorTaskStartupFailureTotal() {
        return MetricUtils.createMetric("kafka_connect_worker_task_startup_failure_total", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor connectorTaskStartupSuccessTotal() {
        return MetricUtils.createMetric("kafka_connect_worker_task_startup_success_total", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor workerCompletedRebalancesTotal() {
        return MetricUtils.createMetric("kafka_connect_worker_rebalance_completed_rebalances_total", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor workerRebalanceAvgTimeMs() {
        return MetricUtils.createMetric("kafka_connect_worker_rebalance_rebalance_avg_time_ms", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor workerRebalanceMaxTimeMs() {
        return MetricUtils.createMetric("kafka_connect_worker_rebalance_rebalance_max_time_ms", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor workerEpoch() {
        return MetricUtils.createMetric("kafka_connect_worker_rebalance_epoch", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor workerRebalancing() {
        return MetricUtils.createMetric("kafka_connect_worker_rebalance_rebalancing", MetricValueType.SHORT);
    }

    @Override
    public MetricDescriptor workerTimeSinceLastRebalanceMs() {
        return MetricUtils.createMetric("kafka_connect_worker_rebalance_time_since_last_rebalance_ms", MetricValueType.LONG);
    }

    @Override
    public MetricDescriptor connectorTaskOffsetCommitAvgTimeMs(final Map<String, String> connectorTaskTags) {
        // Per-task Connect metrics take the caller's connector and task labels but no aggregate
        // function.
        return MetricUtils.createMetric("kafka_connect_connector_task_offset_commit_avg_time_ms", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskOffsetCommitMaxTimeMs(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_connector_task_offset_commit_max_time_ms", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskOffsetCommitSuccessPercentage(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_connector_task_offset_commit_success_percentage", MetricValueType.DOUBLE, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskOffsetCommitFailurePercentage(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_connector_task_offset_commit_failure_percentage", MetricValueType.DOUBLE, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskRunningRatio(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_connector_task_running_ratio", MetricValueType.DOUBLE, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskPauseRatio(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_connector_task_pause_ratio", MetricValueType.DOUBLE, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskBatchSizeAvg(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_connector_task_batch_size_avg", MetricValueType.DOUBLE, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskBatchSizeMax(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_connector_task_batch_size_max", MetricValueType.DOUBLE, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSourceTaskRecordWriteRate(final Map<String, String> connectorTaskTags) {
        // Source-task metrics follow the same pattern: rates use DOUBLE, while counts and
        // millisecond times use LONG.
        return MetricUtils.createMetric("kafka_connect_source_task_source_record_write_rate", MetricValueType.DOUBLE, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSourceTaskPollBatchSizeAvgTimeMs(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_source_task_poll_batch_avg_time_ms", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSourceTaskPollBatchSizeMaxTimeMs(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_source_task_poll_batch_max_time_ms", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSourceTaskSourceRecordWriteTotal(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_source_task_source_record_write_total", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSourceTaskSourceRecordPollTotal(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_source_task_source_record_poll_total", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSourceTaskSourceRecordPollRate(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_source_task_source_record_poll_rate", MetricValueType.DOUBLE, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSourceTaskSourceRecordActiveCount(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_source_task_source_record_active_count", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSourceTaskSourceRecordActiveCountMax(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_source_task_source_record_active_count_max", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSourceTaskSourceRecordActiveCountAvg(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_source_task_source_record_active_count_avg", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSinkTaskPartitionCount(final Map<String, String> connectorTaskTags) {
        // Sink-task partition count and maximum lag are LONG; the send rate is DOUBLE.
        return MetricUtils.createMetric("kafka_connect_sink_task_partition_count", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSinkTaskSinkRecordLagMax(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_sink_task_sink_record_lag_max", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSinkTaskSinkRecordSendRate(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_sink_task_sink_record_send_rate", MetricValueType.DOUBLE, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorSinkTaskPutBatchSizeAvgTimeMs(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_sink_task_put_batch_avg_time_ms", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskLastErrorTimeStamp(final Map<String, String> connectorTaskTags) {
        // Task error metrics use the same connector and task labels. The last-error timestamp is a
        // LONG, like the error counters.
        return MetricUtils.createMetric("kafka_connect_task_error_last_error_timestamp", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskTotalRecordFailures(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_task_error_total_record_failures", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskTotalRecordErrors(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_task_error_total_record_errors", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskTotalRecordSkipped(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_task_error_total_records_skipped", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskTotalRetries(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_task_error_total_retries", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public MetricDescriptor connectorTaskTotalErrorsLogged(final Map<String, String> connectorTaskTags) {
        return MetricUtils.createMetric("kafka_connect_task_error_total_errors_logged", MetricValueType.LONG, connectorTaskTags);
    }

    @Override
    public Optional<Map<String, String>> getImmutableQueryTags(MetricDescriptor metricDescriptor) {
        // Every call returns an empty Optional, whatever descriptor it is given.
        return Optional.empty();
    }

    @Override
    public boolean isDescriptorIndexed(MetricDescriptor metricDescriptor) {
        // Returns true when some index entry has this descriptor's metric name and aggregate
        // function; labels and value type are not compared. For example, topicBytesInSum({topic:
        // orders}) is indexed, while topicBytesInRate({topic: orders}) is not, because its name
        // differs.
        Optional<Map.Entry<MetricDescriptor, String>> indexEntryOptional = findMatchingIndexElement(metricDescriptor);
        return indexEntryOptional.isPresent();
    }

    /**
     * Returns false when the descriptor is not indexed. Otherwise it returns true only if every
     * tag other than the index key holds the wildcard %. The index key's own value may be
     * anything, and an indexed descriptor with an empty tag map gives true.
     */
    @Override
    public boolean isQueriedOnlyByIndexKey(MetricDescriptor metricDescriptor) {
        Optional<Map.Entry<MetricDescriptor, String>> indexEntryOptional = findMatchingIndexElement(metricDescriptor);
        if (!indexEntryOptional.isPresent()) {
            return false;
        }
        String indexKey = indexEntryOptional.get().getValue();

        // Worked cases for producer sums, whose key is clientId: {clientId: c1, topic: %,
        // partition: %} gives true, while {clientId: c1, topic: t1, partition: %} stops at topic
        // and gives false.
        for (Map.Entry<String, String> entry : metricDescriptor.queryTags().entrySet()) {
            if (!entry.getKey().equals(indexKey) && !entry.getValue().equals("%")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Optional<String> getIndexKeyTag(MetricDescriptor metricDescriptor) {
        // Returns the stored key tag, such as topic for any topic byte or message sum and clientId
        // for producer sums. It is empty when no index entry matches.
        Optional<Map.Entry<MetricDescriptor, String>> indexEntryOptional = findMatchingIndexElement(metricDescriptor);
        return indexEntryOptional.isPresent() ? Optional.of(indexEntryOptional.get().getValue()) : Optional.empty();
    }

    /**
     * Scans the four entries one by one, comparing only the metric name and the aggregate
     * function. Objects.equals counts a null aggregate function on both sides as equal. The four
     * stored names all differ, so at most one entry can match, and the HashMap's iteration order
     * cannot change the result.
     */
    private Optional<Map.Entry<MetricDescriptor, String>> findMatchingIndexElement(MetricDescriptor metricDescriptor) {
        for (Map.Entry<MetricDescriptor, String> entry : indexableDescriptorToPrimaryKeyTagMap.entrySet()) {
            MetricDescriptor entryDescriptor = entry.getKey();
            if (entryDescriptor.metricName().equals(metricDescriptor.metricName())
                    && Objects.equals(entryDescriptor.aggrFunction(), metricDescriptor.aggrFunction())) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns a new mutable map on each call, {clientId: %, partition: %, topic: %}, so no two
     * calls share the same map instance.
     */
    private Map<String, String> createAllProducerTpLabels() {
        Map<String, String> queryTags = new HashMap<>();
        for (String tag : PRODUCER_TP_TAG) {
            queryTags.put(tag, "%");
        }
        return queryTags;
    }

    /**
     * Returns the index map itself, not a copy, so entries put into it change what the lookup
     * methods find.
     */
    @VisibleForTesting
    public Map<MetricDescriptor, String> getIndexableMetricDescriptors() {
        return indexableDescriptorToPrimaryKeyTagMap;
    }

}
