/*
 * Serves end-to-end latency metrics for a topic at several scopes: a set of consumer groups, one
 * group, one client in a group, one partition, or one client on one partition. Each public method
 * builds a fresh ETELatencyMetrics and fills it through the internal helpers, which fetch consumer
 * and producer metrics from the static LatencyMetricsProcessor store for each partition and merge
 * them per time bucket. Each method then records the requested group, partition or client. Every
 * method except the multi-group one also records the available partitions, groups and clients.
 * Exceptions are logged rather than thrown, so a caller always gets a result, possibly empty or
 * partly filled.
 */
package com.welridor.smm.kafka.services.management;

import com.welridor.smm.kafka.common.errors.NotFoundException;
import com.welridor.smm.kafka.monitoring.processor.LatencyMetricsProcessor;
import com.welridor.smm.kafka.monitoring.processor.config.LatencyMetricsConfig;
import com.welridor.smm.kafka.monitoring.processor.entities.ConsumerMetric;
import com.welridor.smm.kafka.monitoring.processor.entities.ProducerMetric;
import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.clients.AggregationGranularity;
import com.welridor.smm.kafka.services.clients.ConsumerGroupManagementService;
import com.welridor.smm.kafka.services.clients.ETELatencyMetrics;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.clients.admin.AdminClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ETELatencyMetricsService implements Service {
    /**
     * Both services are set once in the constructor and used to list partitions of a topic and
     * assignments of a group.
     */
    private TopicManagementService topicManagementService;
    private ConsumerGroupManagementService consumerGroupManagementService;
    private static final Logger LOG = LoggerFactory.getLogger(ETELatencyMetricsService.class);


    /**
     * The processor is initialized statically here, and only when processing is enabled; the
     * AdminClient is passed to it and not kept by this service.
     */
    @Inject
    public ETELatencyMetricsService(TopicManagementService topicManagementService, ConsumerGroupManagementService consumerGroupManagementService,
                                    LatencyMetricsConfig latencyMetricsConfig, AdminClient adminClient) {
        if (latencyMetricsConfig.latencyMetricsProcessingEnabled()) {
            LatencyMetricsProcessor.initialize(latencyMetricsConfig, adminClient);
        }
        this.topicManagementService = topicManagementService;
        this.consumerGroupManagementService = consumerGroupManagementService;
    }

    /**
     * A group is added only when at least one of its partitions had data, but availGroups is set
     * to every requested group regardless. Available partitions and clients are not filled on this
     * path.
     */
    public ETELatencyMetrics getConsumerMetrics(String topic, Set<String> groupIds, TimeSpan timeSpan, AggregationGranularity granularity) {
        ETELatencyMetrics eteLatencyMetrics = new ETELatencyMetrics(topic, new HashMap<>());
        groupIds.forEach(groupId -> {
            // Catching per group lets one failing group be logged while the loop goes on with the
            // rest. Buckets already merged from that group's earlier partitions stay in the
            // result.
            try {
                if (getConsumerMetricsByGroupInternal(eteLatencyMetrics, topic, groupId, timeSpan, granularity)) {
                    eteLatencyMetrics.addGroup(groupId);
                }
            } catch (NotFoundException ex) {
                LOG.info("Unable to acquire metrics for the given topic {} as the topic not found.", topic);
            } catch (Exception ex) {
                LOG.error("Unable to acquire metrics for the topic {}, an active consumer group {}", topic, groupId, ex);
            }
        });
        eteLatencyMetrics.setAvailGroups(groupIds);
        return eteLatencyMetrics;
    }

    /**
     * The group is added even when retrieval failed or found no data, so the response always names
     * the requested group.
     */
    public ETELatencyMetrics getConsumerMetricsByGroup(String topic, String groupId, TimeSpan timeSpan, AggregationGranularity granularity) {
        ETELatencyMetrics eteLatencyMetrics = new ETELatencyMetrics(topic, new HashMap<>());
        try {
            getConsumerMetricsByGroupInternal(eteLatencyMetrics, topic, groupId, timeSpan, granularity);
            // Runs only if the fetch did not throw, so on failure the available fields stay unset.
            setAvailableFields(eteLatencyMetrics, topic, groupId);
        } catch (NotFoundException ex) {
            LOG.info("Unable to acquire metrics for the given topic {} as the topic not found.", topic);
        } catch (Exception ex) {
            LOG.error("Unable to acquire metrics for the given topic {} and consumer group {}", topic, groupId, ex);
        }
        eteLatencyMetrics.addGroup(groupId);
        return eteLatencyMetrics;
    }

    public ETELatencyMetrics getConsumerMetricsByClientId(String topic, String groupId, String clientId, TimeSpan timeSpan, AggregationGranularity granularity) {
        ETELatencyMetrics eteLatencyMetrics = new ETELatencyMetrics(topic, new HashMap<>());
        try {
            // The return value is ignored here; partitions are added inside the helper only where
            // this client had data.
            getConsumerMetricsByClientIdInternal(eteLatencyMetrics, topic, groupId, clientId, timeSpan, granularity);
            setAvailableFields(eteLatencyMetrics, topic, groupId);
        } catch (NotFoundException ex) {
            LOG.info("Unable to acquire metrics for the given topic {} as the topic not found.", topic);
        } catch (Exception ex) {
            LOG.error("Unable to acquire metrics for the given clientId in the consumer group.", ex);
        }
        eteLatencyMetrics.addClient(clientId);
        eteLatencyMetrics.addGroup(groupId);
        return eteLatencyMetrics;
    }

    /**
     * The partition is added whether or not it had data, unlike the group path, which adds only
     * partitions that produced buckets.
     */
    public ETELatencyMetrics getConsumerMetricsByPartition(String topic, int partition, String groupId, TimeSpan timeSpan, AggregationGranularity granularity) {
        ETELatencyMetrics eteLatencyMetrics = new ETELatencyMetrics(topic, new HashMap<>());
        try {
            getConsumerMetricsByPartitionInternal(eteLatencyMetrics, topic, partition, groupId, timeSpan, granularity);
            setAvailableFields(eteLatencyMetrics, topic, groupId);
        } catch (NotFoundException ex) {
            LOG.info("Unable to acquire metrics for the given topic {} as the topic not found.", topic);
        } catch (Exception ex) {
            LOG.error("Unable to acquire metrics for the given topic: {}, partition: {} in the group: {}.", topic, partition, groupId, ex);
        }
        eteLatencyMetrics.addPartition(partition);
        eteLatencyMetrics.addGroup(groupId);
        return eteLatencyMetrics;
    }

    public ETELatencyMetrics getConsumerMetricsByClientPartition(String topic, int partition, String groupId, String clientId, TimeSpan timeSpan, AggregationGranularity granularity) {
        ETELatencyMetrics eteLatencyMetrics = new ETELatencyMetrics(topic, new HashMap<>());
        try {
            // Goes straight to the shared fetch with both partition and client id, so only that
            // client's figures for that one partition are merged.
            fetchAndCombineMetrics(topic, partition, groupId, clientId, granularity, timeSpan, eteLatencyMetrics);
            setAvailableFields(eteLatencyMetrics, topic, groupId);
        } catch (NotFoundException ex) {
            LOG.info("Unable to acquire metrics for the given topic {} as the topic not found.", topic);
        } catch (Exception ex) {
            LOG.error("Unable to acquire metrics for the given topic:{}, partition:{}, client:{} in the group {}.", topic, partition, clientId, groupId, ex);
        }
        eteLatencyMetrics.addGroup(groupId);
        eteLatencyMetrics.addPartition(partition);
        eteLatencyMetrics.addClient(clientId);
        return eteLatencyMetrics;
    }

    /**
     * Holds nothing to release; the processor and its store are not closed here.
     */
    @Override
    public void close() {

    }

    /**
     * reduce consumes every element, so the mapping runs for every partition and no short-circuit
     * happens; each partition with data is added. For example, with partitions 0, 1 and 2 where
     * only 1 has data, partition 1 is added and true is returned. A topic with no partitions gives
     * an empty Optional and false.
     */
    private boolean getConsumerMetricsByGroupInternal(ETELatencyMetrics eteLatencyMetrics, String topic, String groupId, TimeSpan timeSpan, AggregationGranularity granularity) {
        TopicInfo topicInfo = topicManagementService.topicInfo(topic);
        return topicInfo.partitions().stream().map(TopicPartitionInfo::partition)
                .map(partition -> {
                    if (getConsumerMetricsByPartitionInternal(eteLatencyMetrics, topic, partition, groupId, timeSpan, granularity)) {
                        eteLatencyMetrics.addPartition(partition);
                        return true;
                    }
                    return false;
                }).reduce((metricsRetrieved1, metricsRetrieved2) -> metricsRetrieved1 || metricsRetrieved2).orElse(false);
    }

    /**
     * A null client id makes the combine step aggregate over all clients in the group instead of
     * filtering to one.
     */
    private boolean getConsumerMetricsByPartitionInternal(ETELatencyMetrics eteLatencyMetrics, String topic, int partition, String groupId, TimeSpan timeSpan, AggregationGranularity granularity) {
        return fetchAndCombineMetrics(topic, partition, groupId, null, granularity, timeSpan, eteLatencyMetrics);
    }

    private void getConsumerMetricsByClientIdInternal(ETELatencyMetrics eteLatencyMetrics, String topic, String groupId, String clientId, TimeSpan timeSpan, AggregationGranularity granularity) {
        TopicInfo topicInfo = topicManagementService.topicInfo(topic);
        for (TopicPartitionInfo partitionInfo : topicInfo.partitions()) {
            if (fetchAndCombineMetrics(topic, partitionInfo.partition(), groupId, clientId, granularity, timeSpan, eteLatencyMetrics)) {
                eteLatencyMetrics.addPartition(partitionInfo.partition());
            }
        }
    }

    /**
     * Available partitions come from the topic's partition list, and available groups are just the
     * requested group. Clients are set only when the group exists and has assignments for this
     * topic; otherwise availClients is left untouched.
     */
    private void setAvailableFields(ETELatencyMetrics eteLatencyMetrics, String topic, String groupId) {
        eteLatencyMetrics.setAvailPartitions(topicManagementService.topicPartitions(topic).stream()
                .map(TopicPartitionInfo::partition).collect(Collectors.toSet()));
        eteLatencyMetrics.setAvailGroups(Collections.singleton(groupId));
        ConsumerGroupInfo consumerGroupInfo = consumerGroupManagementService.consumerGroup(groupId);
        if (consumerGroupInfo != null) {
            if (consumerGroupInfo.topicPartitionAssignments().containsKey(topic)) {
                eteLatencyMetrics.setAvailClients(consumerGroupInfo.topicPartitionAssignments().get(topic).values().stream()
                        .map(PartitionAssignment::clientId).collect(Collectors.toSet()));
            }
        }
    }

    /**
     * Window bounds are converted from milliseconds to seconds by truncation, for example 1500 ms
     * becomes 1 s, and granularity is passed in seconds. Consumer metrics are filtered by group,
     * while producer metrics cover the whole partition. Both maps are keyed by time bucket.
     */
    private static boolean fetchAndCombineMetrics(String topic, int partition, String groupId, String clientId, AggregationGranularity granularity,
                                                  TimeSpan timeSpan, ETELatencyMetrics eteLatencyMetrics) {
        Map<Long, ConsumerMetric> consumerMetrics = LatencyMetricsProcessor.getLatencyMetricsStore().getConsumerMetrics(topic,
                partition, groupId, granularity.getNoOfSeconds(), TimeUnit.MILLISECONDS.toSeconds(timeSpan.startTimeMs()), TimeUnit.MILLISECONDS.toSeconds(timeSpan.endTimeMs()));
        Map<Long, ProducerMetric> producerMetrics = LatencyMetricsProcessor.getLatencyMetricsStore().getProducerMetrics(topic,
                partition, granularity.getNoOfSeconds(), TimeUnit.MILLISECONDS.toSeconds(timeSpan.startTimeMs()), TimeUnit.MILLISECONDS.toSeconds(timeSpan.endTimeMs()));
        return combineProducerAndConsumerMetrics(consumerMetrics, producerMetrics, eteLatencyMetrics, clientId);
    }

    /**
     * Returns true only if at least one bucket was written. Iteration is over consumer buckets
     * only, so producer counts in buckets with no consumer metric are dropped.
     */
    private static boolean combineProducerAndConsumerMetrics(Map<Long, ConsumerMetric> consumerMetricsMap,
                                                             Map<Long, ProducerMetric> producerMetricsMap, ETELatencyMetrics eteLatencyMetrics,
                                                             String clientId) {
        // An AtomicBoolean is used because the forEach lambda cannot assign a local variable.
        AtomicBoolean combined = new AtomicBoolean(false);
        // No consumer data means nothing to merge, and the producer map is not looked at.
        if (consumerMetricsMap.isEmpty()) return false;
        // Stands in for time buckets that have no producer metrics
        ProducerMetric dummyMetric = new ProducerMetric();
        consumerMetricsMap.forEach((timeBucket, consumerMetric) -> {
            int produced = producerMetricsMap.getOrDefault(timeBucket, dummyMetric).count();
            int consumed;
            long minLatency;
            long maxLatency;
            long totalLatencySum;
            if (clientId != null) {
                // Buckets where the requested client consumed nothing are skipped and do not count
                // toward the true result.
                if (!consumerMetric.clientIds().contains(clientId)) {
                    return;
                }
                consumed = consumerMetric.count(clientId);
                minLatency = consumerMetric.minLatency(clientId);
                maxLatency = consumerMetric.maxLatency(clientId);
                totalLatencySum = consumerMetric.totalLatencySum(clientId);
                eteLatencyMetrics.addClient(clientId);
            } else {
                consumed = consumerMetric.count();
                minLatency = consumerMetric.minLatency();
                maxLatency = consumerMetric.maxLatency();
                totalLatencySum = consumerMetric.totalLatencySum();
                // Without a client filter, every client seen in the bucket is recorded as present.
                eteLatencyMetrics.addClients(consumerMetric.clientIds());
            }
            // Merging into an existing bucket lets repeated calls for several partitions or groups
            // accumulate into one per-second entry. For example, if partitions 0 and 1 both have
            // bucket 1000, that key ends up holding their combined counts and latencies.
            ETELatencyMetrics.LatencyCountMetrics existingMetrics = eteLatencyMetrics.latencyCountsBySecond().get(timeBucket);
            if (existingMetrics == null) {
                ETELatencyMetrics.LatencyCountMetrics latencyCountMetrics = new ETELatencyMetrics.LatencyCountMetrics(produced,
                        consumed, minLatency, maxLatency, totalLatencySum);
                eteLatencyMetrics.latencyCountsBySecond().put(timeBucket, latencyCountMetrics);
                combined.set(true);
            } else {
                existingMetrics.addNew(produced, consumed, minLatency, maxLatency, totalLatencySum);
                combined.set(true);
            }
        });
        return combined.get();
    }

}
