/*
 * Registers one float attribute under the LATENCY resource type: a topic and consumer group's
 * average end-to-end latency over the last fifteen minutes. The constructor builds a topic tag
 * under the root tag and a consumer tag under the topic tag, then passes both to the template and
 * keeps them for resourceTags. Each time the function runs, it reads the two tag values and
 * queries the latency service at thirty-second granularity. It then divides the summed latency by
 * the summed consumed count.
 */
package com.welridor.smm.kafka.alerts.attribute.registry.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.AttributeRegistry;
import com.welridor.smm.kafka.alerts.util.type.Type;
import com.welridor.smm.kafka.services.clients.AggregationGranularity;
import com.welridor.smm.kafka.services.clients.ETELatencyMetrics;
import com.welridor.smm.kafka.services.management.ETELatencyMetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LatencyAttributeRegistry extends AttributeRegistry {
  private static final Logger LOG = LoggerFactory.getLogger(LatencyAttributeRegistry.class);

  /**
   * Filled once in the constructor; resourceTags returns this same list, not a copy.
   */
  private List<ResourceTag> resourceTags = new ArrayList<>();
  private ETELatencyMetricsService eteLatencyMetricsService;

  @Inject
  public LatencyAttributeRegistry(ETELatencyMetricsService eteLatencyMetricsService) {
    this.eteLatencyMetricsService = eteLatencyMetricsService;
    final ResourceTag rootTag = ROOT_TAG;

    final ResourceTag TOPIC_TAG = new ResourceTag(ResourceType.TOPIC, "topic", rootTag, true);
    // Its parent is TOPIC_TAG, not the root, so the consumer tag sits beneath a topic in the tag
    // hierarchy.
    final ResourceTag CONSUMER_GROUP_TAG = new ResourceTag(ResourceType.CONSUMER, "consumer", TOPIC_TAG, true);

    createAttributeTemplate("END_TO_END_LATENCY",
            "15 minute average of end to end latency",
            Type.FLOAT,
            Lists.newArrayList(TOPIC_TAG, CONSUMER_GROUP_TAG),
            Sets.newHashSet(TOPIC_TAG.name(), CONSUMER_GROUP_TAG.name()),
            endToEndLatencyFunction());

    resourceTags.add(TOPIC_TAG);
    resourceTags.add(CONSUMER_GROUP_TAG);
  }

  @Override
  public ResourceType resourceType() {
    return ResourceType.LATENCY;
  }

  @Override
  public List<ResourceTag> resourceTags() {
    return resourceTags;
  }

  private Function<ResourceAttributeTags, ResourceAttributeValue> endToEndLatencyFunction() {
    return (tags) -> {
      String topicName     = tags.tagsAsMap().get("topic");
      String consumerGroup = tags.tagsAsMap().get("consumer");
      LOG.debug("Querying e2e latency for topic {}, consumer {}", topicName, consumerGroup);
      long currentTime = System.currentTimeMillis();
      // The window is 15 * 60 * 1000 = 900,000 ms ending now, which matches the attribute's
      // fifteen-minute description.
      TimeSpan timeSpan = new TimeSpan(currentTime - 15 * 60 * 1000, currentTime);
      ETELatencyMetrics eteLatencyMetrics = eteLatencyMetricsService.getConsumerMetricsByGroup(topicName, consumerGroup, timeSpan, AggregationGranularity.THIRTY_SECS);
      float sumLatency = 0f;
      int numDataPoints = 0;
      // The average is weighted by message count. Buckets (sum 300, consumed 3) and (sum 100,
      // consumed 1) give 400 / 4 = 100, not the mean of the per-bucket averages.
      for (ETELatencyMetrics.LatencyCountMetrics latency : eteLatencyMetrics.latencyCountsBySecond().values()) {
        sumLatency += latency.totalLatencySum();
        numDataPoints += latency.consumed();
      }
      // With no consumed messages, the int 0 is promoted to float and returned as 0.0, so no
      // division by zero occurs.
      return new ResourceAttributeValue(numDataPoints == 0 ? numDataPoints : sumLatency / numDataPoints);
    };
  }
}
