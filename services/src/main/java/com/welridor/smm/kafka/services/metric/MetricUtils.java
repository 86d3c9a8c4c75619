/*
 * Static helpers around the metrics store. The createMetric overloads all reach one five-argument
 * form that derives an interned MetricName from the query tag keys. Other helpers reduce a
 * timestamped series to one number (the latest value, or the total increase of a counter), convert
 * fetched double series to each descriptor's value type, and re-key or group series by tags. The
 * last two relate a topic to the producers that sent to it and the consumer groups that read it,
 * summing per partition.
 */
package com.welridor.smm.kafka.services.metric;

import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.management.dtos.TopicPartition;
import com.welridor.smm.kafka.services.metric.dtos.ConsumerGroupLag;
import com.welridor.smm.kafka.services.metric.dtos.ProducerMessagesOut;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Helpers to create metric descriptors and to read metric series.
 */
public final class MetricUtils {

    /**
     * The zero returned, in the matching numeric type, whenever a series is null or empty.
     */
    public static final Number DEFAULT_VALUE = 0;

    private MetricUtils() {
    }

    /**
     * Each shorter overload fills what it lacks with singlePointOfValue false, an empty tag map
     * and a null aggregate function; only the two overloads taking a boolean set the single-point
     * flag.
     */
    public static MetricDescriptor createMetric(String name, MetricValueType type) {
        return createMetric(name, type, false, Collections.emptyMap(), null);
    }

    public static MetricDescriptor createMetric(String name, MetricValueType type, AggregateFunction aggregateFunction) {
        return createMetric(name, type, false, Collections.emptyMap(), aggregateFunction);
    }

    public static MetricDescriptor createMetric(String name, MetricValueType type, AggregateFunction aggregateFunction,
                                                boolean singlePointOfValue) {
        return createMetric(name, type, singlePointOfValue, Collections.emptyMap(), aggregateFunction);
    }

    public static MetricDescriptor createMetric(String name, MetricValueType type, Map<String, String> queryTags) {
        return createMetric(name, type, false, queryTags, null);
    }

    public static MetricDescriptor createMetric(String name, MetricValueType type, Map<String, String> queryTags,
                                                boolean singlePointOfValue) {
        return createMetric(name, type, singlePointOfValue, queryTags, null);
    }

    public static MetricDescriptor createMetric(String name, MetricValueType type, Map<String, String> queryTags,
                                                AggregateFunction aggregateFunction) {
        return createMetric(name, type, false, queryTags, aggregateFunction);
    }

    /**
     * A descriptor whose metric name has the keys of the query tags as its tags.
     */
    public static MetricDescriptor createMetric(String name, MetricValueType type, boolean singlePointOfValue,
                                                Map<String, String> queryTags, AggregateFunction aggregateFunction) {
        // The name's tags are the sorted tag keys, so descriptors with the same name and keys
        // share one MetricName whatever their values; queryTags must not be null, since keySet is
        // called on it, and the post process function is left null.
        MetricName metricName = MetricName.from(name, new TreeSet<>(queryTags.keySet()), type, singlePointOfValue);
        return MetricDescriptor.newBuilder()
                .withQueryTags(queryTags)
                .withAggregationFunction(aggregateFunction)
                .build(metricName);
    }

    /**
     * The sum of the increases of a counter over time: a value lower than the one before means the counter restarted.
     */
    public static Long computeDeltaValue(Map<Long, Long> values) {
        // Empty or missing input yields 0.
        if (values == null || values.isEmpty()) {
            return DEFAULT_VALUE.longValue();
        }
        // A single point is returned as it is, since there is no earlier value to subtract.
        if (values.size() == 1) {
            return values.values().iterator().next();
        }
        long delta = 0;
        Long previous = null;
        // Copying into a TreeMap orders by timestamp whatever the input order; for example {1:10,
        // 2:15, 3:4, 4:6} gives 5, then 4 because 4 is below 15, then 2, so 11.
        for (Long value : new TreeMap<>(values).values()) {
            if (previous != null) {
                delta += value >= previous ? value - previous : value;
            }
            previous = value;
        }
        return delta;
    }

    public static <T> T extractMaxTimestampValue(Map<Long, T> values, T defaultValue) {
        if (values == null || values.isEmpty()) {
            return defaultValue;
        }
        // A SortedMap is used as given without copying; anything else is sorted by timestamp so
        // lastKey is the latest one, and a null value there falls back to the default.
        SortedMap<Long, T> sorted = values instanceof SortedMap ? (SortedMap<Long, T>) values : new TreeMap<>(values);
        T value = sorted.get(sorted.lastKey());
        return value != null ? value : defaultValue;
    }

    public static Long extractLongMaxTimestampValue(Map<Long, Long> values) {
        return extractMaxTimestampValue(values, DEFAULT_VALUE.longValue());
    }

    public static float extractFloatMaxTimestampValue(Map<Long, Float> values) {
        return extractMaxTimestampValue(values, DEFAULT_VALUE.floatValue());
    }

    public static int extractIntMaxTimestampValue(Map<Long, Integer> values) {
        return extractMaxTimestampValue(values, DEFAULT_VALUE.intValue());
    }

    public static short extractShortMaxTimestampValue(Map<Long, Short> values) {
        return extractMaxTimestampValue(values, DEFAULT_VALUE.shortValue());
    }

    public static double extractDoubleMaxTimestampValue(Map<Long, Double> values) {
        return extractMaxTimestampValue(values, DEFAULT_VALUE.doubleValue());
    }

    /**
     * The series of the first descriptor, or an empty series.
     */
    public static <T> MetricTsToDataSortedMap<T> extractFirstValue(Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics) {
        // Which series comes first follows the map's iteration order, so with several entries the
        // choice is tied to the map implementation rather than to the descriptors.
        if (metrics == null || metrics.isEmpty()) {
            return new MetricTsToDataSortedMap<>();
        }
        return metrics.values().iterator().next();
    }

    public static int extractPartition(Map.Entry<MetricDescriptor, ?> entry) {
        // The partition tag must be present and numeric; a missing value or "%" makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(entry.getKey().queryTags().get("partition"));
    }

    /**
     * The series of partitions (topic and partition query tags) by partition; other series, such as a group's own, are left out.
     */
    public static <V> Map<TopicPartition, V> byPartition(Map<MetricDescriptor, ? extends V> metrics) {
        Map<TopicPartition, V> byPartition = new HashMap<>();
        metrics.forEach((descriptor, series) -> {
            String topic = descriptor.queryTags().get("topic");
            String partition = descriptor.queryTags().get("partition");
            // Both tags must be present, and a partition of "%" would make parseInt throw; two
            // descriptors with the same topic and partition leave only the one iterated last.
            if (topic != null && partition != null) {
                byPartition.put(new TopicPartition(topic, Integer.parseInt(partition)), series);
            }
        });
        return byPartition;
    }

    public static Map<Map<String, String>, List<MetricDescriptor>> groupByQueryTags(Collection<MetricDescriptor> descriptors) {
        // Descriptors whose tag maps hold equal keys and values fall into one list, keyed by one
        // of their own tag maps.
        return descriptors.stream().collect(Collectors.groupingBy(MetricDescriptor::queryTags));
    }

    /**
     * The fetched series converted to the value types of their descriptors.
     */
    public static Map<MetricDescriptor, MetricTsToDataSortedMap<?>> transform(Map<MetricDescriptor, Map<Long, Double>> metrics) {
        Map<MetricDescriptor, MetricTsToDataSortedMap<?>> result = new HashMap<>(metrics.size());
        // The map is presized to the input, and each series is converted with its own descriptor's
        // type, so one result can mix Long and Double series.
        metrics.forEach((descriptor, values) -> result.put(descriptor, new MetricTsToDataSortedMap<>(descriptor.type(), values)));
        return result;
    }

    /**
     * Per producer that sent to the topic: the sum over its partitions of the latest count.
     */
    public static List<ProducerMessagesOut> extractRelatedProducerMetrics(String topic, Collection<ProducerMetrics> producerMetrics) {
        List<ProducerMessagesOut> result = new ArrayList<>();
        for (ProducerMetrics producer : producerMetrics) {
            Map<Integer, Map<Long, Long>> partitions = producer.outMessagesCount().get(topic);
            // Producers without counts for this topic are skipped; otherwise the latest count of
            // each partition is summed, so partitions {1:5, 2:8} and {1:3} give 8 + 3 = 11.
            if (partitions != null) {
                long messagesOut = partitions.values().stream().mapToLong(MetricUtils::extractLongMaxTimestampValue).sum();
                result.add(new ProducerMessagesOut(producer.clientId(), messagesOut));
            }
        }
        return result;
    }

    /**
     * Per consumer group that reads the topic: the sum of the lags of its partitions of the topic.
     */
    public static List<ConsumerGroupLag> extractRelatedConsumerMetrics(String topic, Collection<ConsumerGroupInfo> consumerGroups) {
        List<ConsumerGroupLag> result = new ArrayList<>();
        for (ConsumerGroupInfo group : consumerGroups) {
            Map<Integer, PartitionAssignment> assignments = group.topicPartitionAssignments().get(topic);
            // Groups with no assignment on this topic are left out; for the rest, partition lags
            // of 4 and 6 give 10.
            if (assignments != null) {
                result.add(new ConsumerGroupLag(group.id(), assignments.values().stream().mapToLong(PartitionAssignment::lag).sum()));
            }
        }
        return result;
    }
}
