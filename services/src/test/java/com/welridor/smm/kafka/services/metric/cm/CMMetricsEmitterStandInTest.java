package com.welridor.smm.kafka.services.metric.cm;

import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.management.cm.CmKafkaClusterInfoService;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.stubs.cm.CmApiStandIn;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cluster discovery and consumer metrics emission against the CM API stand-in.
 */
class CMMetricsEmitterStandInTest {

  @Test
  void discoversTheKafkaServiceAndEmitsGroupLagToTheServiceMonitor() throws Exception {
    try (CmApiStandIn cm = new CmApiStandIn(0, new File(getClass().getResource("/cm/stand-in-series.json").toURI()))) {
      CmServerClientConfig config = new CmServerClientConfig(ImmutableMap.of("cm.metrics.service.name", "KAFKA-1",
          "cm.metrics.protocol", "http", "cm.metrics.host", "localhost", "cm.metrics.port", cm.port()));
      CMApiClient client = new CMApiClient(config);
      CmKafkaClusterInfoService clusterInfo = new CmKafkaClusterInfoService(config, client);
      assertEquals("Cluster 1", clusterInfo.getClusterName());
      assertEquals("kafka-KAFKA_BROKER-1", clusterInfo.getRoleName());
      assertEquals("broker-1.local", clusterInfo.getKafkaClusterRolesInfo().getItems().get(0).getHostRef().getHostname());

      CMMetricsEmitter emitter = new CMMetricsEmitter(client,
          new KafkaMetricsConfig("com.welridor.smm.kafka.services.metric.cm.CMMetricsFetcher", 0L, 0L, 0L, 0L, 1, Collections.emptyMap()), clusterInfo);
      CMMetricDescriptorSupplier supplier = new CMMetricDescriptorSupplier("KAFKA-1");
      MetricDescriptor lag = supplier.groupLag(ImmutableMap.of("group", "g1"));
      MetricDescriptor committed = supplier.groupCommittedOffset(ImmutableMap.of("group", "g1"));
      // Each round must report success. The second round comes later, so its values, 43 and 9, are
      // the ones expected back.
      assertTrue(emitter.emitMetrics(ImmutableMap.of(lag, 42L, committed, 7L)));
      assertTrue(emitter.emitMetrics(ImmutableMap.of(lag, 43L, committed, 9L)));

      // read back under the names the fetcher asks for: the latest point of each one series of the group
      CMMetricsFetcher fetcher = new CMMetricsFetcher(client, emitter, clusterInfo);
      Map<String, Double> expected = Map.of(CMMetricDescriptorSupplier.GROUP_LAG, 43.0, CMMetricDescriptorSupplier.GROUP_COMMITTED_OFFSET, 9.0);
      Map<String, Double> latest = Map.of();
      // Reads up to 50 times, 100 ms apart (about 5 seconds), because emitted points need not be
      // readable at once. latest starts empty, so at least one read happens.
      for (int i = 0; i < 50 && !expected.equals(latest); i++) {
        Thread.sleep(100);
        // Copying a series into a TreeMap sorts it by key, so lastEntry is the latest point, e.g.
        // 43 after 42. toMap throws on two equal metric names, which these two are not.
        latest = fetcher.getClusterMetrics(new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES), List.of(lag, committed)).entrySet()
            .stream().collect(Collectors.toMap(e -> e.getKey().metricName().getName(), e -> new TreeMap<>(e.getValue()).lastEntry().getValue()));
      }
      assertEquals(expected, latest);
    }
  }
}
