/*
 * Generates random metric time series for tests in place of a real metrics backend. The
 * constructor gives every topic partition a dense index, using the topics from
 * TopicManagementService or a five-partition default topic when there are none. It then deals
 * those indexes round-robin to 100 synthetic producers and to the ten consumer clients of each of
 * 100 consumer groups. getMetrics, behind the broker, host and cluster fetch methods, expands "%"
 * wildcard tags into one descriptor per topic, partition or client. It fills each with
 * non-decreasing random values spaced by a precision chosen from the span length. Values continue
 * from previousGenValMap, which emitMetrics can seed, and the last result is kept for
 * getLastFetchedMetrics.
 */
package com.welridor.smm.kafka.services.metric;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welridor.smm.kafka.services.clients.ConsumerGroupsService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.metric.cm.CMMetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.dtos.AggrTopicMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockMetricsFetcher implements MetricsFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(MockMetricsFetcher.class);

    /**
     * Last value generated or emitted per exact descriptor; each new series starts from it, so
     * repeated fetches keep climbing instead of restarting.
     */
    private final Map<MetricDescriptor, Double> previousGenValMap = new HashMap<>();
    /**
     * Replaced wholesale at the end of every getMetrics call.
     */
    private final Map<MetricDescriptor, Map<Long, ?>> lastFetchedMetrics = new HashMap<>();
    /**
     * Filled by emitMetrics with the group tag of each emitted consumer-group metric, duplicates
     * included.
     */
    private final List<String> consumerGroupNames = new ArrayList<>();

    private final Map<String, Set<Integer>> topicToAllTopicPartitionMap = new HashMap<>();
    /**
     * Dense index 0..n-1 to (topic, partition); producer and consumer assignment walk this index
     * and wrap around at its size.
     */
    private final Map<Integer, Pair<String, Integer>> partitionCounterToTopicPartition = new HashMap<>();
    /**
     * Producer client id to topic to the partition numbers that producer is assigned.
     */
    private final Map<String, Map<String, Set<Integer>>> producerToTopicPartitionMap = new HashMap<>();
    /**
     * Consumer group to consumer client id to topic to assigned partition numbers.
     */
    private final Map<String, Map<String, Map<String, Set<Integer>>>> consumerToTopicPartitionMap = new HashMap<>();

    private static final int DEFAULT_NO_OF_PARTITIONS_PER_TOPIC = 5;
    private static final Collection<String> DEFAULT_TOPICS = Lists.newArrayList("DEFAULT_TOPIC");

    private static final long ONE_DAY_MS = TimeUnit.DAYS.toMillis(1);
    private static final long SEVEN_DAYS_MS = TimeUnit.DAYS.toMillis(7);
    private int totalNoOfProducers = 100;
    private int totalNoOfConsumerGroups = 100;
    private int noOfConsumerClientPerConsumerGroup = 10;
    private int producerTopicPartitionCardinality = 10;
    private int consumerTopicPartitionCardinality = 1;
    private String consumerClientNamePrefix = "my-consumer-client-";
    private String consumerGroupNamePrefix = "my-consumer-group-";
    private String producerClientNamePrefix = "8-5-producer-";
    /**
     * Counts indexes handed out while building the partition index; producerCounter and
     * consumerCounter are cursors into that index that wrap modulo its size and persist across
     * calls, so each new consumer group starts where the previous one stopped.
     */
    private Integer topicPartitionCounter = 0;
    private Integer producerCounter = 0;
    private Integer consumerCounter = 0;

    /**
     * Each wildcard set is compared by equality with the set of query-tag keys whose value is "%",
     * so only these exact key combinations are expanded.
     */
    private final Set<String> topicWildCardSet = Sets.newHashSet("topic");
    private final Set<String> partitionWildCardSet = Sets.newHashSet("partition");
    private final Set<String> topicPartitionWildCardSet = Sets.newHashSet("topic", "partition");
    private final Set<String> topicPartitionClientWildCardSet = Sets.newHashSet("topic", "partition", "clientId");

    /**
     * getPrecision only ever returns MINUTES, HOURS or DAYS; SECONDS is handled by the step and
     * count helpers but is never selected here.
     */
    public enum Precision {
        SECONDS,
        MINUTES,
        HOURS,
        DAYS
    }

    /**
     * Builds the whole topology once; the partition index must be filled first because producer
     * and consumer assignment read it.
     */
    public MockMetricsFetcher(TopicManagementService topicMgmtService,
            ConsumerGroupsService consumerGroupsService) {


        Collection<TopicInfo> topicInfos = topicMgmtService.allTopicInfos();
        // With no topics, DEFAULT_TOPIC gets partitions 0 to 4 at indexes 0 to 4.
        if(topicInfos.isEmpty()) {
            for(String topicName : DEFAULT_TOPICS) {
                for(Integer i = 0; i < DEFAULT_NO_OF_PARTITIONS_PER_TOPIC; i++) {
                    topicToAllTopicPartitionMap.computeIfAbsent(topicName, missingTopic -> new HashSet<>()).add(i);
                    partitionCounterToTopicPartition.put(topicPartitionCounter, Pair.of(topicName, i));
                    topicPartitionCounter++;
                }
            }
        } else {
            for(TopicInfo topicInfo : topicInfos) {
                // Partition numbers are positions 0..size-1 in the topic's partition list.
                for(int i = 0; i < topicInfo.partitions().size(); i++) {
                    topicToAllTopicPartitionMap.computeIfAbsent(topicInfo.name(), missingTopic -> new HashSet<>()).add(i);
                    partitionCounterToTopicPartition.put(topicPartitionCounter, Pair.of(topicInfo.name(), i));
                    topicPartitionCounter++;
                }
            }
        }


        // Each producer takes the next ten indexes. With 100 partitions in total, producer 0 gets
        // indexes 0-9, producer 1 gets 10-19, and producer 10 wraps back to 0-9. With only 5
        // partitions, each producer's set ends up holding all five, because the set drops repeats.
        for(int i = 0; i < totalNoOfProducers; i++) {
            Map<String, Set<Integer>> topicPartitions = new HashMap<>();
            for(int j = 0; j < producerTopicPartitionCardinality; j++) {
                Pair<String, Integer> topicToPartition = partitionCounterToTopicPartition.get(producerCounter);
                topicPartitions.computeIfAbsent(topicToPartition.getKey(), missingKey -> new HashSet<>()).add(topicToPartition.getValue());
                producerCounter = (producerCounter + 1) % partitionCounterToTopicPartition.size();
            }
            // Producers are named 8-5-producer-0 through 8-5-producer-99.
            producerToTopicPartitionMap.put(producerClientNamePrefix+i, topicPartitions);
        }

        // These 100 groups are prepared up front; groups named in a request but not yet known are
        // built lazily in getMetrics.
        for(int i = 0; i < totalNoOfConsumerGroups; i++) {
            computeConsumerToTopicPartitionMap(consumerGroupNamePrefix+i);
        }
    }

    public void configure(Map<String, ?> configs) {
    }

    /**
     * Spans of at most one day give MINUTES, at most seven days give HOURS, and longer spans give
     * DAYS. A zero or negative span, such as -1 to -1, also gives MINUTES.
     */
    public static Precision getPrecision(long from, long to) {

        long timeDiff = to - from;
        if (timeDiff <= ONE_DAY_MS) {
            return Precision.MINUTES;
        } else if (timeDiff <= SEVEN_DAYS_MS) {
            return Precision.HOURS;
        } else {
            return Precision.DAYS;
        }
    }

    /**
     * The broker node is ignored; host and cluster requests are served the same way.
     */
    @Override
    public Map<MetricDescriptor, Map<Long, Double>> getBrokerMetrics(BrokerNode brokerNode, TimeSpan timeSpan, Collection<MetricDescriptor> metricDescriptors) {
        return getMetrics(timeSpan.startTimeMs(), timeSpan.endTimeMs(), metricDescriptors);
    }

    @Override
    public Map<MetricDescriptor, Map<Long, Double>> getHostMetrics(BrokerNode brokerNode, TimeSpan timeSpan, Collection<MetricDescriptor> metricDescriptors) {
        return getMetrics(timeSpan.startTimeMs(), timeSpan.endTimeMs(), metricDescriptors);
    }

    @Override
    public Map<MetricDescriptor, Map<Long, Double>> getClusterMetrics(TimeSpan timeSpan, Collection<MetricDescriptor> metricDescriptors) {
        return getMetrics(timeSpan.startTimeMs(), timeSpan.endTimeMs(), metricDescriptors);
    }

    /**
     * A new supplier is built on each call.
     */
    @Override
    public MetricDescriptorSupplier getMetricDescriptorSupplier() {
        return new CMMetricDescriptorSupplier("KAFKA");
    }

    /**
     * Storing the emitted value means the next generated series for that exact descriptor
     * continues upward from it.
     */
    public boolean emitMetrics(Map<MetricDescriptor, Long> metrics) {
        metrics.forEach((descriptor, value) -> {
            // The group tag is recorded only when the metric name's tag set equals
            // CONSUMER_GROUP_TAG.
            if(descriptor.metricName().getTags().equals(AbstractMetricDescriptorSupplier.CONSUMER_GROUP_TAG)) {
                String consumerGroup = descriptor.queryTags().get("group");
                consumerGroupNames.add(consumerGroup);
            }
            previousGenValMap.put(descriptor, value.doubleValue());
        });
        return true;
    }

    @Override
    public boolean supportsBatchMetricsRequest() {
        return true;
    }

    /**
     * The returned controller is always ready to poll and caches at the requested span's own
     * period.
     */
    @Override
    public MetricTimeSpanController getMetricTimeSpanController() {
        return new MetricTimeSpanController() {
            public boolean isReadyToPoll(TimeSpan timeSpan, long lastSuccessfulPollTimeMs, MetricName metricName) {
                return true;
            }

            @Override
            public TimeSpan.TimePeriod getCachedTimePeriod(TimeSpan timeSpan, MetricName metricName) {
                return timeSpan.timePeriod();
            }
        };
    }

    public void close() {

    }

    public void adjustTopicOverviewMetrics(MetricsService metricsService, AggrTopicMetrics aggrTopicMetric, TimeSpan timeSpan, String topic) {

    }

    /**
     * Returns the live map itself, which the next getMetrics call clears and refills.
     */
    Map<MetricDescriptor, Map<Long, ?>> getLastFetchedMetrics() {
        return lastFetchedMetrics;
    }

    /**
     * Synchronized because every call mutates the shared HashMaps: previous values, the last
     * fetched result and, lazily, the consumer map.
     */
    private synchronized Map<MetricDescriptor, Map<Long, Double>> getMetrics(long startTime, long endTime, Collection<MetricDescriptor> metricDescriptors) {
        Map<MetricDescriptor, Map<Long, Double>> metrics = new HashMap<>();
        // Example: a one-hour span gives MINUTES precision and 60/5 - 1 = 11 points at five-minute
        // steps.
        Precision precision = getPrecision(startTime, endTime);
        int dataPoints = calculateDataPoints(startTime, endTime, precision);
        LOG.debug("startTimeMs : {}, endTimeMs : {}, precision : {}, dataPoints : {}", startTime, endTime, precision, dataPoints);

        // A descriptor whose wildcard keys match none of the four sets adds no entry to the
        // result.
        for (MetricDescriptor respDescriptor : metricDescriptors) {
            AggregateFunction aggregateFunction = respDescriptor.aggrFunction();
            Set<String> wildCardTagKeys = new HashSet<>();
            for (Map.Entry<String, String> keyValue : respDescriptor.queryTags().entrySet()) {
                if (keyValue.getValue().equals("%")) {
                    wildCardTagKeys.add(keyValue.getKey());
                }
            }
            // With no wildcard, one series is stored under the request descriptor itself.
            if(wildCardTagKeys.isEmpty()) {
                Map<Long, Double> metricValues = generateMetricValues(startTime, respDescriptor, precision, dataPoints);
                metrics.put(respDescriptor, metricValues);
            } else if(wildCardTagKeys.equals(topicWildCardSet)) {
                for(String topicName : topicToAllTopicPartitionMap.keySet()) {
                    Map<String, String> queryTags = new HashMap<>(respDescriptor.queryTags());
                    queryTags.put("topic", topicName);
                    MetricDescriptor newDescriptor =
                            MetricDescriptor.newBuilder()
                                    .withAggregationFunction(aggregateFunction)
                                    .withQueryTags(queryTags)
                                    .build(respDescriptor.metricName());
                    Map<Long, Double> metricValues = generateMetricValues(startTime, newDescriptor, precision, dataPoints);
                    metrics.put(newDescriptor, metricValues);
                }
            } else if(wildCardTagKeys.equals(partitionWildCardSet)) {
                String topicName = respDescriptor.queryTags().get("topic");
                for(Integer i : topicToAllTopicPartitionMap.get(topicName)) {
                    Map<String, String> queryTags = new HashMap<>(respDescriptor.queryTags());
                    queryTags.put("topic", topicName);
                    queryTags.put("partition", i.toString());
                    MetricDescriptor newDescriptor =
                            MetricDescriptor.newBuilder()
                                    .withAggregationFunction(aggregateFunction)
                                    .withQueryTags(queryTags)
                                    .build(respDescriptor.metricName());
                    Map<Long, Double> metricValues = generateMetricValues(startTime, newDescriptor, precision, dataPoints);
                    metrics.put(newDescriptor, metricValues);
                }
            } else if(wildCardTagKeys.equals(topicPartitionWildCardSet)) {
                // Without a clientId tag, this expands over every partition of every topic; with
                // one, only over the partitions assigned to that producer, and the clientId is
                // copied into each descriptor.
                String clientId = respDescriptor.queryTags().get("clientId");
                Map<String, Set<Integer>> topicPartitions = clientId == null ? topicToAllTopicPartitionMap : producerToTopicPartitionMap.get(clientId);
                for(Map.Entry<String, Set<Integer>> topicPartitionEntry : topicPartitions.entrySet()) {
                    for(Integer partition : topicPartitionEntry.getValue()) {
                        Map<String, String> queryTags = new HashMap<>(respDescriptor.queryTags());
                        queryTags.put("topic", topicPartitionEntry.getKey());
                        queryTags.put("partition", partition.toString());
                        if(clientId != null) {
                            queryTags.put("clientId", clientId);
                        }
                        MetricDescriptor newDescriptor =
                                MetricDescriptor.newBuilder()
                                        .withAggregationFunction(aggregateFunction)
                                        .withQueryTags(queryTags)
                                        .build(respDescriptor.metricName());
                        Map<Long, Double> metricValues = generateMetricValues(startTime, newDescriptor, precision, dataPoints);
                        metrics.put(newDescriptor, metricValues);
                    }
                }
            } else if(wildCardTagKeys.equals(topicPartitionClientWildCardSet)) {
                String consumerGroup = respDescriptor.queryTags().get("group");
                // An unseen group is assigned on first request from the current consumer cursor
                // and keeps that assignment afterwards.
                if(consumerGroup != null && !consumerToTopicPartitionMap.containsKey(consumerGroup)) {
                    computeConsumerToTopicPartitionMap(consumerGroup);
                }
                Map<String, Map<String, Set<Integer>>> clientToTopicAndPartitionMap = consumerGroup == null ? producerToTopicPartitionMap : consumerToTopicPartitionMap.get(consumerGroup);
                for (Map.Entry<String, Map<String, Set<Integer>>> clientTopicPartitionEntry : clientToTopicAndPartitionMap.entrySet()) {
                    for (Map.Entry<String, Set<Integer>> topicToTopicPartitionEntry : clientTopicPartitionEntry.getValue().entrySet()) {
                        for(Integer topicPartitionNumber : topicToTopicPartitionEntry.getValue()) {
                            Map<String, String> queryTags = new HashMap<>(respDescriptor.queryTags());
                            queryTags.put("topic", topicToTopicPartitionEntry.getKey());
                            queryTags.put("partition", topicPartitionNumber.toString());
                            queryTags.put("clientId", clientTopicPartitionEntry.getKey());
                            MetricDescriptor newDescriptor =
                                    MetricDescriptor.newBuilder()
                                            .withAggregationFunction(aggregateFunction)
                                            .withQueryTags(queryTags)
                                            .build(respDescriptor.metricName());
                            Map<Long, Double> metricValues = generateMetricValues(startTime, newDescriptor, precision, dataPoints);
                            metrics.put(newDescriptor, metricValues);
                        }
                    }
                }
            }
        }
        // Stores MetricUtils.transform's form of this result in place of the previous fetch.
        lastFetchedMetrics.clear();
        lastFetchedMetrics.putAll(MetricUtils.transform(metrics));
        return metrics;
    }

    /**
     * Each of the group's ten clients takes one next index from the shared consumer cursor. With 5
     * partitions, clients 0-9 get partitions 0,1,2,3,4,0,1,2,3,4. Client names repeat across
     * groups, because the same prefix and numbering are used for every group.
     */
    private void computeConsumerToTopicPartitionMap(String consumerGroupName) {
        Map<String, Map<String, Set<Integer>>> consumerToPartitionMap = new HashMap<>();
        for(int i = 0; i < noOfConsumerClientPerConsumerGroup; i++) {
            Map<String, Set<Integer>> topicPartitions = new HashMap<>();
            for(int j = 0; j < consumerTopicPartitionCardinality; j++) {
                Pair<String, Integer> topicToPartition = partitionCounterToTopicPartition.get(consumerCounter);
                topicPartitions.computeIfAbsent(topicToPartition.getKey(), missingKey -> new HashSet<>()).add(topicToPartition.getValue());
                consumerCounter = (consumerCounter + 1) % partitionCounterToTopicPartition.size();
            }
            consumerToPartitionMap.put(consumerClientNamePrefix+i, topicPartitions);
        }
        consumerToTopicPartitionMap.put(consumerGroupName, consumerToPartitionMap);
    }

    /**
     * A start and end of -1 means no range was given, so a single point is produced.
     */
    private int calculateDataPoints(long fromMs, long toMs, Precision precision) {
        if(fromMs == -1 && toMs == -1) {
            return 1;
        }

        // Counts are bucket counts minus one. One day in MINUTES gives 1440/5 - 1 = 287, seven
        // days in HOURS gives 167, and thirty days in DAYS gives 29. Spans under ten minutes give
        // zero or less, which yields an empty series.
        long timeDiffMs = toMs - fromMs;
        switch(precision) {
            case SECONDS:
                return (int)TimeUnit.MILLISECONDS.toSeconds(timeDiffMs) - 1;
            case MINUTES:
                return (int)(TimeUnit.MILLISECONDS.toMinutes(timeDiffMs) / 5) - 1;
            case HOURS:
                return (int)TimeUnit.MILLISECONDS.toHours(timeDiffMs) - 1;
            case DAYS:
                return (int)TimeUnit.MILLISECONDS.toDays(timeDiffMs) - 1;
            default:
                return 1;
        }
    }

    /**
     * The first value for a descriptor is seeded in [0, 1000), and every point then adds a further
     * random [0, 1000) to the previous value. So with a stored 500 and increments 200 and 300, the
     * points are 700 and 1000.
     */
    private Map<Long, Double> generateMetricValues(long startTimeMs, MetricDescriptor descriptor, Precision precision, int dataPoints) {
        // Math.max keeps the initial capacity legal when dataPoints is negative; the loop then
        // adds nothing.
        Map<Long, Double> metricValues = new HashMap<>(Math.max(dataPoints, 0));
        // A start of -1 means the series begins at the current time.
        long timestamp = startTimeMs == -1 ? System.currentTimeMillis() : startTimeMs;
        ThreadLocalRandom localRandom = ThreadLocalRandom.current();
        for (int entry = 0; entry < dataPoints; entry++) {
            double nextVal = previousGenValMap.computeIfAbsent(descriptor, x -> localRandom.nextDouble(0, 1000));
            nextVal += localRandom.nextDouble(0, 1000);
            previousGenValMap.put(descriptor, nextVal);
            metricValues.put(timestamp, nextVal);
            timestamp = getNextTimestamp(timestamp, precision);
        }

        return metricValues;
    }

    /**
     * A null precision returns the same timestamp, so successive points would overwrite one key.
     */
    private long getNextTimestamp(long timestamp, Precision precision) {
        if (precision == null) {
            return timestamp;
        }

        switch (precision) {
            case SECONDS:
                return timestamp + 1000;
            case MINUTES:
                return timestamp + 1000 * 60 * 5;
            case HOURS:
                return timestamp + 1000 * 60 * 60;
            case DAYS:
                // 86,400,000 ms stays within int range, so the int product does not overflow
                // before it is added to the long.
                return timestamp + 1000 * 60 * 60 * 24;
            default:
                return timestamp;
        }
    }
}
