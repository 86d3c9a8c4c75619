/*
 * Tests the metrics cache against a mocked MetricsFetcher that reports the shared descriptor
 * supplier and time span controller and claims batch support. Each test builds a MetricsCache over
 * that fetcher, the config and a CacheIndex, calls refresh() and reads back with getMetrics, then
 * closes the index. The first test shows that reads reflect only the last refresh and that an
 * unfetched descriptor is refused. The second shows that one broker's failed fetch refuses only
 * that broker's metrics.
 */
package com.welridor.smm.kafka.services.metric.cache;

import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.common.errors.MetricsNotCachedException;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricUtils;
import com.welridor.smm.kafka.services.metric.MetricValueType;
import com.welridor.smm.kafka.services.metric.MetricsFetcher;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.cm.CMMetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.cm.CMMetricTimeSpanController;
import com.welridor.smm.kafka.services.metric.cm.CMMetricsFetcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The metrics cache answers with what its last refresh fetched, and refuses metrics it never fetched.
 */
class MetricsCacheTest {

  /**
   * One supplier for service "KAFKA-1" is used to build descriptors and is also what the mocked
   * fetcher returns, so both sides agree.
   */
  private static final CMMetricDescriptorSupplier SUPPLIER = new CMMetricDescriptorSupplier("KAFKA-1");
  private static final KafkaMetricsConfig CONFIG =
      new KafkaMetricsConfig(CMMetricsFetcher.class.getName(), 60_000L, 0L, 0L, 0L, 1, Collections.emptyMap());
  private static final TimeSpan LAST_HOUR = new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_HOUR);

  @Test
  void answersFromTheLastRefreshAndRefusesWhatWasNeverFetched() throws Exception {
    // The descriptor for the sum of bytes in to topic "orders", the only cluster metric the mock
    // returns.
    MetricDescriptor orders = SUPPLIER.topicBytesInSum(Collections.singletonMap("topic", "orders"));
    long now = System.currentTimeMillis();
    // thenAnswer runs on every fetch, so a refresh sees the value held at that moment.
    AtomicReference<Double> stored = new AtomicReference<>(100.0);
    MetricsFetcher fetcher = fetcher();
    when(fetcher.getClusterMetrics(any(), any()))
        .thenAnswer(call -> Collections.singletonMap(orders, Collections.singletonMap(now, stored.get())));
    CacheIndex cacheIndex = new CacheIndex(SUPPLIER, CONFIG);
    MetricsCache cache = new MetricsCache(fetcher, CONFIG, mock(BrokerManagementService.class),
        mock(TopicManagementService.class), cacheIndex);
    List<MetricDescriptor> query = Collections.singletonList(orders);

    // Nothing has been refreshed yet, so even the stubbed descriptor is refused.
    assertThrows(MetricsNotCachedException.class, () -> cache.getMetrics(null, LAST_HOUR, query));
    cache.refresh();
    // Changing the fetched value after a refresh must not change what the cache returns.
    stored.set(250.0);
    // The fetcher yields the double 100.0, and the cache returns it as 100L.
    assertEquals(Collections.singletonMap(now, 100L), cache.getMetrics(null, LAST_HOUR, query).get(orders));
    cache.refresh();
    // The second refresh picks up 250.0, returned as 250L.
    assertEquals(Collections.singletonMap(now, 250L), cache.getMetrics(null, LAST_HOUR, query).get(orders));

    // A LONG metric the mock never returns, so no refresh ever stores it.
    MetricDescriptor neverPolled = MetricUtils.createMetric("kafka_not_polled", MetricValueType.LONG);
    assertThrows(MetricsNotCachedException.class,
        () -> cache.getMetrics(null, LAST_HOUR, Collections.singletonList(neverPolled)));
    cacheIndex.close();
  }

  @Test
  void aBrokerWhoseFetchFailedRefusesOnlyItsOwnMetrics() throws Exception {
    MetricDescriptor brokerMetric = SUPPLIER.getBrokerMetricDescriptors().iterator().next();
    BrokerNode up = new BrokerNode(1, "broker-1", 9092, null);
    BrokerNode down = new BrokerNode(2, "broker-2", 9092, null);
    MetricsFetcher fetcher = fetcher();
    // eq(up) matches by BrokerNode equality, so only the node with id 1 gets data.
    when(fetcher.getBrokerMetrics(eq(up), any(), any()))
        .thenReturn(Collections.singletonMap(brokerMetric, Collections.singletonMap(System.currentTimeMillis(), 1.0)));
    // refresh() below does not throw even though this broker's fetch does.
    when(fetcher.getBrokerMetrics(eq(down), any(), any())).thenThrow(new IllegalStateException("broker-2 is down"));
    BrokerManagementService brokers = mock(BrokerManagementService.class);
    // The cache learns which brokers to fetch from allBrokers().
    when(brokers.allBrokers()).thenReturn(Arrays.asList(up, down));
    CacheIndex cacheIndex = new CacheIndex(SUPPLIER, CONFIG);
    MetricsCache cache = new MetricsCache(fetcher, CONFIG, brokers, mock(TopicManagementService.class), cacheIndex);
    List<MetricDescriptor> query = Collections.singletonList(brokerMetric);

    cache.refresh();
    // The healthy broker still gets its single point despite the other broker's failure.
    assertEquals(1, cache.getMetrics(up, LAST_HOUR, query).get(brokerMetric).size());
    assertThrows(MetricsNotCachedException.class, () -> cache.getMetrics(down, LAST_HOUR, query));
    cacheIndex.close();
  }

  /**
   * Shared stubs: the supplier, a real time span controller and batch support. Each test then adds
   * its own data stubs.
   */
  private static MetricsFetcher fetcher() {
    MetricsFetcher fetcher = mock(MetricsFetcher.class);
    when(fetcher.getMetricDescriptorSupplier()).thenReturn(SUPPLIER);
    when(fetcher.getMetricTimeSpanController()).thenReturn(new CMMetricTimeSpanController());
    when(fetcher.supportsBatchMetricsRequest()).thenReturn(true);
    return fetcher;
  }
}
