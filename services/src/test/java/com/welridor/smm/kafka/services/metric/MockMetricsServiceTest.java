/*
 * Runs MetricsService broker queries through the KafkaAdminServiceTest extension, which supplies a
 * one-broker setup and injects a MetricsService into each template method. Each test queries one
 * fixed past time window. It then casts the service's fetcher to MockMetricsFetcher and requires
 * the service's result to equal, by Map equality, the fetcher's last fetched metrics. In other
 * words, the service must return the fetched data unaltered.
 */
package com.welridor.smm.kafka.services.metric;

import com.welridor.smm.kafka.services.extension.KafkaAdminServiceTest;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.TestTemplate;

@KafkaAdminServiceTest(numBrokerNodes = 1)
@DisplayName("Mock metrics service tests")
class MockMetricsServiceTest {
  /**
   * NO_NODE stands in for the broker, so the queries are not tied to one of the extension's broker
   * nodes.
   */
  private final BrokerNode brokerNode = BrokerNode.NO_NODE;
  private final Instant now = Instant.now();
  private final Instant twoHoursAgo = now.minus(Duration.ofHours(2));
  private final Instant oneHourAgo = now.minus(Duration.ofHours(1));
  /**
   * The window runs from two hours ago to one hour ago in epoch milliseconds. Both ends derive
   * from a single Instant.now() taken when the test instance is created.
   */
  private final TimeSpan timeSpan = new TimeSpan(
      Long.valueOf(twoHoursAgo.toEpochMilli()), Long.valueOf(oneHourAgo.toEpochMilli()));

  @TestTemplate
  void testBrokerBytesInCount(MetricsService service) {
    Map<MetricDescriptor, TreeMap<Long, Long>> brokerBytesInCount =
        service.getBrokerBytesInCount(timeSpan, brokerNode);
    // The cast fails with ClassCastException unless the injected service was built on a
    // MockMetricsFetcher. getLastFetchedMetrics is read after the query so it reflects this call's
    // fetch.
    MockMetricsFetcher metricsFetcher = (MockMetricsFetcher) service.getMetricsFetcher();
    Map<MetricDescriptor, Map<Long, ?>> expectedBrokerBytesInCount =
        metricsFetcher.getLastFetchedMetrics();
    Assertions.assertEquals(expectedBrokerBytesInCount, brokerBytesInCount);
  }

  @TestTemplate
  void testBrokerMessagesInCount(MetricsService service) {
    Map<MetricDescriptor, TreeMap<Long, Long>> brokerMessagesInCount =
        service.getBrokerMessagesInCount(timeSpan, brokerNode);
    MockMetricsFetcher metricsFetcher = (MockMetricsFetcher) service.getMetricsFetcher();
    Map<MetricDescriptor, Map<Long, ?>> expectedBrokerMessagesInCount =
        metricsFetcher.getLastFetchedMetrics();
    Assertions.assertEquals(expectedBrokerMessagesInCount, brokerMessagesInCount);
  }
}
