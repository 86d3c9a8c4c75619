package com.welridor.smm.kafka.services.metric.cm;

import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.management.cm.CmKafkaClusterInfoService;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.cm.pojo.TimeSeriesRequest;
import com.welridor.smm.kafka.services.metric.cm.pojo.TimeSeriesResponse;
import com.welridor.smm.stubs.cm.CmApiStandIn;

import java.io.File;
import java.util.Collections;
import java.util.List;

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
      MetricDescriptor lag = new CMMetricDescriptorSupplier("KAFKA-1").groupLag(ImmutableMap.of("group", "g1"));
      assertTrue(emitter.emitMetrics(ImmutableMap.of(lag, 42L)));

      TimeSeriesRequest query = new TimeSeriesRequest(
          "select kafka_consumer_group_lag_count where kafkaConsumerGroup=\"g1\" and serviceName=\"KAFKA-1\"", 0L, 0L);
      List<TimeSeriesResponse.TimeSeries> series = Collections.emptyList();
      for (int i = 0; i < 50 && series.isEmpty(); i++) {
        Thread.sleep(100);
        series = client.apiPost("/timeseries", query, TimeSeriesResponse.class).getItems().get(0).getTimeSeries();
      }
      assertEquals(1, series.size());
      assertEquals("KAFKA_CONSUMER_GROUP", series.get(0).getMetadata().getAttributes().get("category"));
      assertEquals(42.0, series.get(0).getData().get(0).getValue());
    }
  }
}
