/*
 * Builds MetricsService through Guice from MetricsModule, plus a module binding the configs and
 * Mockito mocks of the three management services. The CM config points at a CmApiStandIn, so
 * metric values come only from the series file it serves. The first test waits for the cache to
 * fill, then checks topic bytes-in sums. The second reads broker rate and partition count from the
 * sample series file in the stubs folder.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.common.errors.MetricsNotCachedException;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.clients.ConsumerGroupManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricsModule;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.stubs.cm.CmApiStandIn;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

/**
 * The metrics service as Guice builds it with the CM fetcher, against the CM API stand-in: the cache polls it, topic
 * sums come back.
 */
class CMMetricsFetcherStandInTest {

  @Test
  void servesTopicSumsFetchedFromClouderaManager() throws Exception {
    try (CmApiStandIn cm = new CmApiStandIn(0, new File(getClass().getResource("/cm/stand-in-series.json").toURI()))) {
      MetricsService metricsService = metricsService(cm);
      TimeSpan lastHour = new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_HOUR);

      Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> orders = null;
      for (int i = 0; i < 100 && orders == null; i++) {
        try {
          orders = metricsService.getTopicBytesInSum(lastHour, Collections.singleton("orders"));
        } catch (MetricsNotCachedException e) {
          Thread.sleep(100);
        }
      }
      assertEquals(1, orders.size());
      assertEquals("orders", orders.keySet().iterator().next().queryTags().get("topic"));
      // The orders series comes back in map order, 100 then 250.
      assertEquals(Arrays.asList(100L, 250L), new java.util.ArrayList<>(orders.values().iterator().next().values()));
      // This is asked after the loop, so it relies on the cache the loop saw filled; no retry is
      // done here.
      assertEquals(2, metricsService.getTopicBytesInSum(lastHour, Collections.singleton("%")).size());
      metricsService.close();
    }
  }

  // the sample series of the README's CM API stand-in, for the broker as the README's broker advertises itself
  @Test
  void servesTheSampleBrokerMetricsForTheLocalBroker() throws Exception {
    // The path is relative to the working directory, so the file is found only when the test runs
    // from a folder beside stubs, such as the services module.
    try (CmApiStandIn cm = new CmApiStandIn(0, new File("../stubs/conf/cm-series.json"))) {
      MetricsService metricsService = metricsService(cm);
      BrokerNode broker = new BrokerNode(1, "127.0.0.1", 9092, null);
      assertEquals(List.of(2.5f, 2.7f, 2.6f), List.copyOf(metricsService.getBrokerBytesInRate(broker).values().iterator().next().values()));
      // As with the rate, only the first descriptor's series is read.
      assertEquals(List.of(4, 4, 5), List.copyOf(metricsService.getBrokerPartitionCount(broker).values().iterator().next().values()));
      metricsService.close();
    }
  }

  private static MetricsService metricsService(CmApiStandIn cm) {
    CmServerClientConfig cmConfig = new CmServerClientConfig(ImmutableMap.of("cm.metrics.service.name", "KAFKA-1",
        "cm.metrics.protocol", "http", "cm.metrics.host", "localhost", "cm.metrics.port", cm.port()));
    KafkaMetricsConfig config = new KafkaMetricsConfig(CMMetricsFetcher.class.getName(), 60_000L, 0L, 0L, 0L, 1,
        Collections.emptyMap());
    // Guice.createInjector joins MetricsModule with this lambda module. A type bound here that
    // MetricsModule also binds makes it throw a CreationException.
    return Guice.createInjector(new MetricsModule(), binder -> {
      binder.bind(KafkaMetricsConfig.class).toInstance(config);
      binder.bind(CmServerClientConfig.class).toInstance(cmConfig);
      binder.bind(BrokerManagementService.class).toInstance(mock(BrokerManagementService.class));
      binder.bind(TopicManagementService.class).toInstance(mock(TopicManagementService.class));
      binder.bind(ConsumerGroupManagementService.class).toInstance(mock(ConsumerGroupManagementService.class));
    }).getInstance(MetricsService.class);
  }
}
