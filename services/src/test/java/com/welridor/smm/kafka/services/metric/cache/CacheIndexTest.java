/*
 * Builds one CacheIndex from a fixed set of cached metrics and checks its lookups for every time
 * period. The static setup fills a map with two producer-message sums, one per client, and with
 * bytes-in, bytes-out and messages-in sums for each of two topics, all sharing one value series.
 * It then refreshes the shared index once per TimePeriod. Every test reads that same index, so
 * setup must run before them. Exact tag values are looked up with getMetricsByKey and all
 * instances of a descriptor with getWildCardMetrics, and the results are checked against the known
 * topic names and client ids.
 */
package com.welridor.smm.kafka.services.metric.cache;

import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricValueType;
import com.welridor.smm.kafka.services.metric.TimeSpan.TimePeriod;
import com.welridor.smm.kafka.services.metric.cm.CMMetricDescriptorSupplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheIndexTest {

  private static final String SERVICE_NAME = "TEST";
  private static final String TEST_TOPIC_NAME = "testTopic";
  private static final String TEST_CLIENT_ID = "testClient";
  private static final String TEST_PARTITION_NUMBER = "0";
  private static final String SECOND_TEST_PARTITION_NUMBER = "1";
  private static final String SECOND_TEST_TOPIC_NAME = "testTopic2";
  private static final String SECOND_TEST_CLIENT_ID = "testClient2";
  private static final Map<String, String> TOPIC_MAP = ImmutableMap.of("topic", TEST_TOPIC_NAME);
  private static final Map<String, String> SECOND_TOPIC_MAP =
      ImmutableMap.of("topic", SECOND_TEST_TOPIC_NAME);
  private static final Map<String, String> PARTITION_MAP =
      ImmutableMap.of("topic", TEST_TOPIC_NAME, "partition", TEST_PARTITION_NUMBER);

  private static final Map<String, String> SECOND_PARTITION_MAP =
      ImmutableMap.of("topic", SECOND_TEST_TOPIC_NAME, "partition", SECOND_TEST_PARTITION_NUMBER);
  /**
   * Tags of the first producer metric; the second one in setup differs in both client id and
   * topic.
   */
  private static final Map<String, String> CLIENT_MAP =
      ImmutableMap.of("clientId", TEST_CLIENT_ID, "topic", TEST_TOPIC_NAME, "partition", TEST_PARTITION_NUMBER);

  /**
   * The only values the wildcard test accepts for the index key tag of a returned descriptor.
   */
  private static final List<String> POSSIBLE_TOPIC_NAMES = Arrays.asList(TEST_TOPIC_NAME, SECOND_TEST_TOPIC_NAME);
  private static final List<String> POSSIBLE_CLIENT_IDS = Arrays.asList(TEST_CLIENT_ID, SECOND_TEST_CLIENT_ID);
  private static final MetricDescriptorSupplier SUPPLIER =
      new CMMetricDescriptorSupplier(SERVICE_NAME);
  /**
   * Shared by all tests; it holds entries only after setup has refreshed it.
   */
  private static final CacheIndex INDEX = new CacheIndex(SUPPLIER, null);

  @BeforeAll
  static void setup() {
    Map<MetricDescriptor, MetricTsToDataSortedMap<?>> metrics = new HashMap<>();
    // A single series, timestamp 1 mapped to 2.0, is stored under every descriptor, so the tests
    // check which descriptors come back, not their data.
    MetricTsToDataSortedMap value = new MetricTsToDataSortedMap<>(MetricValueType.LONG, ImmutableMap.of(1L, 2d));
    Map<String, String> topicMap2 = ImmutableMap.of("topic", SECOND_TEST_TOPIC_NAME);
    // Together with the CLIENT_MAP entry this gives two producer-message instances, which the
    // wildcard lookup for the producer descriptor must return.
    metrics.put(SUPPLIER.producerMessagesInSum(ImmutableMap.of("clientId", SECOND_TEST_CLIENT_ID, "topic", SECOND_TEST_TOPIC_NAME, "partition", "0")), value);

    metrics.put(SUPPLIER.producerMessagesInSum(CLIENT_MAP), value);
    metrics.put(SUPPLIER.topicBytesInSum(TOPIC_MAP), value);
    metrics.put(SUPPLIER.topicBytesInSum(topicMap2), value);

    metrics.put(SUPPLIER.topicBytesOutSum(TOPIC_MAP), value);
    metrics.put(SUPPLIER.topicBytesOutSum(topicMap2), value);

    metrics.put(SUPPLIER.topicMessagesInSum(TOPIC_MAP), value);
    metrics.put(SUPPLIER.topicMessagesInSum(topicMap2), value);

    // Lookups take a period, and every test loops over all periods, so each period needs its own
    // refresh.
    for (TimePeriod timePeriod : TimePeriod.values()) {
      INDEX.refreshIndices(timePeriod, metrics);
    }
  }

  @Test
  void validateNonExistingIndexValues() {
    for (TimePeriod timePeriod : TimePeriod.values()) {
      for (MetricDescriptor descriptor : getIndexableMetricDescriptors()) {
        // The descriptor must be present in the result with an empty map: a missing key would
        // yield null, which does not equal the empty map.
        assertEquals(INDEX.getMetricsByKey(timePeriod, ImmutableMap.of(descriptor, "NOT_EXISTING_VALUE"), Long.MIN_VALUE).get(descriptor),
            ImmutableMap.of());
      }
    }
  }

  @Test
  void validateNonWildCardIndex() {
    for (TimePeriod timePeriod : TimePeriod.values()) {
      for (MetricDescriptor descriptor : getNonWildCardIndexableDescriptorsForBothTopics()) {
        // Dispatches on the tag the supplier names as the descriptor's index key; any other tag
        // throws, which fails the test.
        switch (SUPPLIER.getIndexKeyTag(descriptor).get()) {
          case "topic":
            for (String topic : POSSIBLE_TOPIC_NAMES) {
              String searchKey = SUPPLIER.getIndexKeyTag(descriptor).get();
              // Only the topic the descriptor itself carries is searched. For example, bytes-in
              // for testTopic2 is queried with "testTopic2" and must match exactly one cached
              // metric.
              if (topic.equals(descriptor.queryTags().get(searchKey))) {
                validateMetrics(INDEX, timePeriod, "topic", topic, descriptor);
              }
            }
            continue;
          case "clientId":
            for (String clientId : POSSIBLE_CLIENT_IDS) {
              String searchKey = SUPPLIER.getIndexKeyTag(descriptor).get();
              if (clientId.equals(descriptor.queryTags().get(searchKey))) {
                validateMetrics(INDEX, timePeriod, "clientId", clientId, descriptor);
              }
            }
            continue;
          default:
            throw new RuntimeException();
        }
      }
    }
  }

  @Test
  void validateWildCardIndex() {
    for (TimePeriod timePeriod : TimePeriod.values()) {
      for (MetricDescriptor descriptor : getIndexableMetricDescriptors()) {
        Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<Object>>> wildCardMetrics =
            INDEX.getWildCardMetrics(timePeriod, Collections.singleton(descriptor), Long.MIN_VALUE);
        assertFalse(wildCardMetrics.isEmpty());
        assertEquals(1, wildCardMetrics.size());
        // Exactly two, because setup stored each indexable metric for two topics or for two
        // clients.
        assertEquals(2, wildCardMetrics.get(descriptor).size());
        String searchKey = SUPPLIER.getIndexKeyTag(descriptor).get();
        //TODO: assert that every topic is iterated
        for (Entry<MetricDescriptor, MetricTsToDataSortedMap<Object>> entry : wildCardMetrics
            .get(descriptor).entrySet()) {
          // The value under the index key tag shows which topic or client this returned instance
          // belongs to.
          String searchValue = entry.getKey().queryTags().get(searchKey);
          switch (searchKey) {
            case "topic":
              assertTrue(() -> POSSIBLE_TOPIC_NAMES.contains(searchValue));
              continue;
            case "clientId":
              assertTrue(() -> POSSIBLE_CLIENT_IDS.contains(searchValue));
              continue;
            default:
              throw new RuntimeException();
          }
        }
      }
    }
  }

  /**
   * Looks up one exact tag value and expects one result group holding one descriptor whose tag
   * under searchKey equals the value that was searched.
   */
  private void validateMetrics(CacheIndex cacheIndex, TimePeriod timePeriod, String searchKey,
      String searchValue, MetricDescriptor descriptor) {
    Map<MetricDescriptor, Map<MetricDescriptor, MetricTsToDataSortedMap<Object>>> metrics =
        cacheIndex.getMetricsByKey(timePeriod, ImmutableMap.of(descriptor, searchValue),
            Long.MIN_VALUE);
    assertEquals(1, metrics.size());
    assertEquals(1, metrics.get(descriptor).size());
    MetricDescriptor fetchedDescriptor = metrics.values().stream().findAny().get().keySet().stream().findAny().get();
    assertEquals(fetchedDescriptor.queryTags().get(searchKey), searchValue);
  }

  /**
   * The tag-less producer descriptor plus the topic descriptors; used by the missing-value and
   * wildcard tests, not by the exact-match test.
   */
  private Collection<MetricDescriptor> getIndexableMetricDescriptors() {
    List<MetricDescriptor> descriptorList = new ArrayList<>();
    descriptorList.add(SUPPLIER.producerMessagesInSum());
    descriptorList.addAll(getNonWildCardIndexableDescriptors());
    return descriptorList;
  }

  private Collection<MetricDescriptor> getNonWildCardIndexableDescriptors() {
    List<MetricDescriptor> descriptorList = new ArrayList<>();
    descriptorList.add(SUPPLIER.topicBytesInSum(TOPIC_MAP));
    descriptorList.add(SUPPLIER.topicBytesOutSum(TOPIC_MAP));
    descriptorList.add(SUPPLIER.topicMessagesInSum(TOPIC_MAP));
    return descriptorList;
  }

  /**
   * Adds the second topic's descriptors so each topic's exact lookup is checked on its own.
   */
  private Collection<MetricDescriptor> getNonWildCardIndexableDescriptorsForBothTopics() {
    List<MetricDescriptor> descriptorList = new ArrayList<>();
    descriptorList.addAll(getNonWildCardIndexableDescriptors());
    descriptorList.add(SUPPLIER.topicBytesInSum(SECOND_TOPIC_MAP));
    descriptorList.add(SUPPLIER.topicBytesOutSum(SECOND_TOPIC_MAP));
    descriptorList.add(SUPPLIER.topicMessagesInSum(SECOND_TOPIC_MAP));
    return descriptorList;
  }

}
