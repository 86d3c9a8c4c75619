/*
 * Builds per-producer message-count metrics from the metrics store and marks each producer as
 * active or inactive. Query methods fetch in-message series keyed by MetricDescriptor and group
 * them into ProducerMetrics using the clientId, topic and partition tags. tagActiveProducers then
 * judges activity from positive counts, either in the data already loaded or by a second sum query
 * over a window as long as the inactive-producer timeout. The state argument filters the tagged
 * result. The timeout and its matching TimePeriod are fixed at construction.
 */
package com.welridor.smm.kafka.services.clients;

import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.management.dtos.TopicPartition;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProducerMetricsService implements Service {
  private final MetricsService metricsService;

  /**
   * Taken from the configured inactive-producer timeout in milliseconds.
   */
  private final Duration producerExpiryDuration;

  // The time period matching the producer expiry duration, or null if none matches
  private final TimeSpan.TimePeriod producerExpiryTimePeriod;

  @Inject
  public ProducerMetricsService(MetricsService metricsService, KafkaMetricsConfig metricsConfig) {
    Objects.requireNonNull(metricsService, "MetricsService should not be null");
    Objects.requireNonNull(metricsConfig, "KafkaMetricsConfig should not be null");
    this.metricsService = metricsService;
    this.producerExpiryDuration = Duration.ofMillis(metricsConfig.getInactiveProducerTimeoutMs());
    // Reads producerExpiryDuration, so it must run after that field is assigned.
    this.producerExpiryTimePeriod = getProducerExpiryTimePeriod();
  }

  @Override
  public void close() { }

  /**
   * Removes unauthorised topics in place through the iterator, so the outMessagesCount map must
   * support removal. The same object is returned.
   */
  public ProducerMetrics filterUnauthorisedTopics(ProducerMetrics producerMetrics, Function<String, Boolean> isTopicAuthorized) {
    Iterator<Map.Entry<String, Map<Integer, Map<Long, Long>>>> outMessageCountIterator = producerMetrics.outMessagesCount().entrySet().iterator();
    while (outMessageCountIterator.hasNext()) {
      String topic = outMessageCountIterator.next().getKey();
      if (!isTopicAuthorized.apply(topic)) {
        outMessageCountIterator.remove();
      }
    }
    return producerMetrics;
  }

  /**
   * Mutates every element in place and returns the same collection.
   */
  public Collection<ProducerMetrics> filterUnauthorisedTopics(Collection<ProducerMetrics> allProducerMetrics,
                                                              Function<String, Boolean> isTopicAuthorized) {
    for (ProducerMetrics producerMetrics : allProducerMetrics) {
      filterUnauthorisedTopics(producerMetrics, isTopicAuthorized);
    }
    return allProducerMetrics;
  }

  public Collection<ProducerMetrics> getAllProducerMetrics(ClientState state,
                                                           TimeSpan timeSpan) {
    return getAllProducerMetrics(state, timeSpan, "%", () -> metricsService.getAllProducerInMessagesGauge(timeSpan, "%"));
  }

  public Collection<ProducerMetrics> getAllProducerMetricsWithSum(ClientState state,
                                                                  TimeSpan timeSpan) {
    return getAllProducerMetrics(state, timeSpan, "%", () -> metricsService.getProducerInMessagesSum(timeSpan, "%", "%"));
  }

  public Collection<ProducerMetrics> getProducerMetricsWithSum(ClientState state,
                                                               String clientId,
                                                               TimeSpan timeSpan) {
    return getAllProducerMetrics(state, timeSpan, "%",
                                 () -> metricsService.getProducerInMessagesSum(timeSpan, clientId, "%"));
  }

  /**
   * Calls the supplier once, then tags activity with a null clientId, so the activity query covers
   * all clients for topicName. ClientState.all returns every producer, active and inactive keep
   * the matching ones, and any other state yields an empty list.
   */
  public Collection<ProducerMetrics> getAllProducerMetrics(
          ClientState state, TimeSpan timeSpan, String topicName,
          Supplier<Map<MetricDescriptor, MetricTsToDataSortedMap<Long>>> getInMessagesFunc) {
    Collection<ProducerMetrics> allProducerMetrics =
            getAllProducerMetrics(getInMessagesFunc.get());
    tagActiveProducers(allProducerMetrics, null, topicName, timeSpan);
    if (state == ClientState.all) {
      return allProducerMetrics;
    }
    Collection<ProducerMetrics> validProducerMetrics = new ArrayList<>();
    for (ProducerMetrics apm : allProducerMetrics) {
      if ((apm.active() && state == ClientState.active)
          || (!apm.active() && state == ClientState.inactive)) {
        validProducerMetrics.add(apm);
      }
    }
    return validProducerMetrics;
  }

  /**
   * Builds one ProducerMetrics from every descriptor the gauge query returns. Activity is tagged
   * only when the result is non-empty and its first series has data; otherwise tagging is skipped.
   */
  public ProducerMetrics getProducerMetrics(String clientId, TimeSpan timeSpan) {
    Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> result =
        metricsService.getProducerInMessagesGauge(timeSpan, clientId);
    ProducerMetrics producerMetrics = getProducerMetrics(clientId, result);
    if (!result.isEmpty() && !result.entrySet().iterator().next().getValue().isEmpty()) {
      tagActiveProducers(Collections.singleton(producerMetrics), clientId, "%", timeSpan);
    }
    return producerMetrics;
  }

  /**
   * If the requested span starts at or after the activity window, the loaded counts already cover
   * that window. Each producer is then set active or inactive by whether it has a positive value.
   * Otherwise a separate query over the window runs, and producers found there are only set true,
   * never false. For example, with a 5-minute timeout and a window of 11:55–12:00, a request from
   * 11:58 uses the loaded data, while a request from 10:00 queries 11:55–12:00.
   */
  public void tagActiveProducers(Collection<ProducerMetrics> allProducerMetrics, String clientId,
          String topicName, TimeSpan timeSpan) {

    final TimeSpan activeProducerTimeSpan = getActiveProducerTimeSpan();

    if (timeSpan.startTimeMs() >= activeProducerTimeSpan.startTimeMs()) {
      allProducerMetrics.forEach(pm -> pm.setActive(checkIfNonZeroMetricExistsForProducer(pm)));
    } else {
      Set<String> activeClientIds = fetchActiveProducerClientIds(clientId, topicName, activeProducerTimeSpan);
      allProducerMetrics.forEach(producerMetrics -> {
        if (activeClientIds.contains(producerMetrics.clientId())) {
          producerMetrics.setActive(true);
        }
      });
    }
  }

  /**
   * With a null clientId, sums every client on the given topic. Otherwise it sums that one client
   * across all topics. Only client ids with at least one positive value are kept.
   */
  public Set<String> fetchActiveProducerClientIds(String clientId, String topicName, TimeSpan activeProducerTimeSpan) {
    final Collection<ProducerMetrics> producerMetricsForActiveTimeSpan = clientId == null
            ? getAllProducerMetrics(metricsService.getProducerInMessagesSum(activeProducerTimeSpan, "%",
                                                                            topicName))
            : getAllProducerMetrics(metricsService.getProducerInMessagesSum(activeProducerTimeSpan, clientId,
                                                                            "%"));

    return producerMetricsForActiveTimeSpan.stream()
      .filter(this::checkIfNonZeroMetricExistsForProducer)
      .map(ProducerMetrics::clientId)
      .collect(Collectors.toSet());
  }

  /**
   * Flattens topic, then partition, then timestamp into values, skipping null entries. A single
   * positive value anywhere is enough.
   */
  private boolean checkIfNonZeroMetricExistsForProducer(ProducerMetrics producerMetrics) {
    // Check if the producer has at least 1 non-zero metric value in its existing range
    final Long metricKVPairCount = producerMetrics.outMessagesCount().entrySet().stream()
      .flatMap(topicToMetrics -> topicToMetrics.getValue().entrySet().stream())
      .flatMap(partitionToMetrics -> partitionToMetrics.getValue().entrySet().stream())
      .filter(metricPoint -> metricPoint != null && metricPoint.getValue() > 0)
      .count();
    return metricKVPairCount >= 1;
  }

  /**
   * Builds one ProducerMetrics per clientId tag. The partition tag goes through Integer.parseInt,
   * so a missing or non-numeric tag throws NumberFormatException. Two descriptors with the same
   * topic and partition for one client keep only the later series, and clients whose series are
   * all empty are left out.
   */
  private Collection<ProducerMetrics> getAllProducerMetrics(Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> producersInMessageCountMap) {
    Map<String, List<MetricDescriptor>> clientIdToDescriptors = groupDescriptorByClientId(producersInMessageCountMap);
    List<ProducerMetrics> allProducerMetrics = new ArrayList<>(clientIdToDescriptors.size());

    clientIdToDescriptors.forEach((clientId, descriptors) -> {
      Map<TopicPartition, Map<Long, Long>> partitionToInMessageCountMap = new HashMap<>();
      descriptors.forEach(descriptor -> {
        Map<String, String> tags = descriptor.queryTags();
        TopicPartition topicPartition = new TopicPartition(tags.get("topic"),
            Integer.parseInt(tags.get("partition")));
        partitionToInMessageCountMap.put(topicPartition, producersInMessageCountMap.get(descriptor));
      });

      allProducerMetrics.add(new ProducerMetrics(clientId, partitionToInMessageCountMap));
    });
    return allProducerMetrics;
  }

  /**
   * Unlike the grouped variant, this keeps empty series and uses the given clientId whatever the
   * descriptors' tags say.
   */
  private ProducerMetrics getProducerMetrics(String clientId,
      Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> producersInMessageCountMap) {

    Map<TopicPartition, Map<Long, Long>> partitionToInMessageCountMap = new HashMap<>();

    for (Map.Entry<MetricDescriptor, MetricTsToDataSortedMap<Long>> entry : producersInMessageCountMap.entrySet()) {
      MetricDescriptor descriptor = entry.getKey();
      Map<String, String> tags = descriptor.queryTags();
      TopicPartition topicPartition = new TopicPartition(tags.get("topic"),
          Integer.parseInt(tags.get("partition")));
      partitionToInMessageCountMap.put(topicPartition, entry.getValue());
    }

    return new ProducerMetrics(clientId, partitionToInMessageCountMap);

  }

  private Map<String, List<MetricDescriptor>> groupDescriptorByClientId(
      Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> producersInMessageCountMap) {
    Map<String, List<MetricDescriptor>> clientIdToDescriptors = new HashMap<>();
    producersInMessageCountMap.forEach((descriptor, metricValues) -> {
      // A null or empty series is dropped here, so a client with only such series gets no entry at
      // all.
      if (metricValues != null && !metricValues.isEmpty()) { // avoid adding empty producer entries
        String clientId = descriptor.queryTags().get("clientId");
        clientIdToDescriptors.computeIfAbsent(clientId, x -> new ArrayList<>()).add(descriptor);
      }
    });
    return clientIdToDescriptors;
  }

  /**
   * Requires exact millisecond equality. For example, a 300000 ms timeout matches only a period
   * whose millis() is 300000, and null is returned when none does.
   */
  private TimeSpan.TimePeriod getProducerExpiryTimePeriod() {
    for (TimeSpan.TimePeriod timePeriod : TimeSpan.TimePeriod.values()) {
      if (timePeriod.millis() == producerExpiryDuration.toMillis()) {
        return timePeriod;
      }
    }
    return null;
  }

  private TimeSpan getActiveProducerTimeSpan() {
    if (producerExpiryTimePeriod != null) {
      return new TimeSpan(producerExpiryTimePeriod);
    } else {
      // Truncating to the minute fixes both ends. For example, at 12:00:40 with a 5-minute
      // timeout, the window is 11:55:00 to 12:00:00.
      Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
      return new TimeSpan(now.minus(producerExpiryDuration).toEpochMilli(), now.toEpochMilli());
    }
  }
}
