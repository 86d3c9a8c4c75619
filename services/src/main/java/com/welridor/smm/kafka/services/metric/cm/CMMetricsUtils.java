/*
 * Builds MetricDescriptor objects that pair a MetricName (name, value type, tag names) with query
 * tags and optional aggregate and post-process functions. Every overload forwards to one of two
 * full forms. The List form takes tag names as given and sets an empty query-tag map. The Map form
 * uses the map as query tags and takes tag names from its keys. fromDescriptor copies an existing
 * descriptor under a new metric name.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.welridor.smm.kafka.services.metric.AggregateFunction;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricName;
import com.welridor.smm.kafka.services.metric.MetricValueType;
import com.welridor.smm.kafka.services.metric.PostProcessFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Final class with only static, package-private factories, so only code in this package can call
 * them.
 */
final class CMMetricsUtils {

  /**
   * The private constructor blocks instances, since no method uses instance state.
   */
  private CMMetricsUtils() {}

  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType,
                                       List<String> tags) {

    // Passes null for both the aggregate and post-process functions.
    return createMetric(metricName, metricValueType, tags, null, null);
  }

  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType,
                                       List<String> tags,
                                       AggregateFunction aggregateFunction) {

    return createMetric(metricName, metricValueType, tags, aggregateFunction, null);
  }

  /**
   * Tags here go only into the MetricName; the descriptor gets a fresh empty query-tag map, so no
   * query tags are attached.
   */
  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType,
                                       List<String> tags,
                                       AggregateFunction aggregateFunction,
                                       PostProcessFunction postProcessFunction) {
    MetricName name = MetricName.newBuilder("")
        .tags(tags)
        .type(metricValueType)
        .name(metricName)
        .build();

    return MetricDescriptor.newBuilder()
        .withQueryTags(new HashMap<>())
        .withAggregationFunction(aggregateFunction)
        .withPostProcessFunction(postProcessFunction)
        .build(name);
  }

  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType) {

    // new HashMap<>() is typed as a Map, so this call binds to the Map overload; the metric ends
    // up with no tags and empty query tags.
    return createMetric(metricName, metricValueType, new HashMap<>());
  }

  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType,
                                       AggregateFunction aggregateFunction) {

    // Same Map-overload binding as above, with only the aggregate function set.
    return createMetric(metricName, metricValueType, new HashMap<>(), aggregateFunction, null);
  }

  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType,
                                       PostProcessFunction postProcessFunction) {

    // Same Map-overload binding, with only the post-process function set.
    return createMetric(metricName, metricValueType, new HashMap<>(), null, postProcessFunction);
  }

  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType,
                                       Map<String, String> queryTags) {

    // Query tags with neither function; both are passed as null.
    return createMetric(metricName, metricValueType, queryTags, null, null);
  }

  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType,
                                       Map<String, String> queryTags,
                                       AggregateFunction aggregateFunction) {

    return createMetric(metricName, metricValueType, queryTags, aggregateFunction, null);
  }

  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType,
                                       Map<String, String> queryTags,
                                       PostProcessFunction postProcessFunction) {

    return createMetric(metricName, metricValueType, queryTags, null, postProcessFunction);
  }

  static MetricDescriptor createMetric(String metricName,
                                       MetricValueType metricValueType,
                                       Map<String, String> queryTags,
                                       AggregateFunction aggregateFunction,
                                       PostProcessFunction postProcessFunction) {

    // Tag names are the query-tag keys, copied into a new list in the map's iteration order. For
    // example, keys {topic, partition} give tags [topic, partition] in whatever order the map
    // yields them.
    MetricName name = MetricName.newBuilder("")
        .tags(new ArrayList<>(queryTags.keySet()))
        .type(metricValueType)
        .name(metricName)
        .build();

    return MetricDescriptor.newBuilder()
        .withQueryTags(queryTags)
        .withAggregationFunction(aggregateFunction)
        .withPostProcessFunction(postProcessFunction)
        .build(name);
  }

  /**
   * Keeps the tags, value type, aggregate and post-process functions and query tags of the source
   * descriptor; only the metric name is replaced.
   */
  static MetricDescriptor fromDescriptor(MetricDescriptor descriptor, String metricName) {
    MetricName name = MetricName.newBuilder("")
        .tags(descriptor.metricName().getTags())
        .type(descriptor.metricName().getValueType())
        .name(metricName)
        .build();

    return MetricDescriptor.newBuilder()
        .withAggregationFunction(descriptor.aggrFunction())
        .withPostProcessFunction(descriptor.postProcessFunction())
        .withQueryTags(descriptor.queryTags())
        .build(name);
  }

}
