/*
 * Checks the power-of-ten scaling arithmetic on its own, and checks that CMMetricsFetcher reports
 * success when its mocked emitter returns true.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.services.management.cm.CmKafkaClusterInfoService;

import org.junit.Assert;
import org.junit.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class CMMetricsFetcherTest {

  private CMMetricsFetcher cmMetricsFetcher;

  private CMMetricsEmitter metricsEmitter;

  @Test
  public void testNormalize() {
    // Traced: log10(9999.9999) is just under 4, ceil gives 4, 10^4 is 10000, and 9999.9999 / 10000
    // gives 0.99999999.
    double x = 9999.9999;
    int i = (int) Math.ceil(Math.log10(x));
    int j = (int) Math.pow(10, i);
    double normalized = x / j;
    Assert.assertEquals(0.99999999, normalized, 0.00001);
  }

  @Test
  public void testMetricsEmissionIsSuccesful() throws Exception {
    CmKafkaClusterInfoService cmKafkaClusterInfoService = mock(CmKafkaClusterInfoService.class);
    when(cmKafkaClusterInfoService.getClusterName()).thenReturn("asd");
    CMApiClient cmApiClient = mock(CMApiClient.class);
    metricsEmitter = mock(CMMetricsEmitter.class);
    when(metricsEmitter.emitMetrics(any())).thenReturn(true);
    // The fetcher is given the mocked emitter, so its result depends only on that stub.
    cmMetricsFetcher = new CMMetricsFetcher(cmApiClient, metricsEmitter, cmKafkaClusterInfoService);
    when(metricsEmitter.emitMetrics(any())).thenReturn(true);
    Assert.assertTrue(cmMetricsFetcher.emitMetrics(ImmutableMap.of()));
  }

}
