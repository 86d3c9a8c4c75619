/*
 * Unit tests for CMMetricsEmitter built over a mocked CMApiClient and a mocked cluster info
 * service whose cluster name is stubbed. With apiGet left unstubbed, Mockito returns null for the
 * role lookup, and emitMetrics is expected to throw a RuntimeException after querying the roles
 * endpoint twice. The last test stubs a service-monitor role and its role config. It then expects
 * emitMetrics to complete, with the roles endpoint queried twice and the role config endpoint
 * queried once.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.cloudera.cmon.firehose.BasicFirehoseClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.management.cm.CmKafkaClusterInfoService;
import com.welridor.smm.kafka.services.metric.cm.pojo.RoleConfigResponse;
import com.welridor.smm.kafka.services.metric.cm.pojo.RoleConfigResponse.RoleConfig;
import com.welridor.smm.kafka.services.metric.cm.pojo.RolesResponse;
import com.welridor.smm.kafka.services.metric.cm.pojo.RolesResponse.HostRef;
import com.welridor.smm.kafka.services.metric.cm.pojo.RolesResponse.Role;

import java.util.Map;

import org.junit.Test;
import org.junit.jupiter.api.Assertions;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class CMMetricsEmitterTest {

  /**
   * Reassigned by each test; no state carries from one test to the next.
   */
  private CMMetricsEmitter metricsEmitter;

  @Test
  public void testInitializationFails() {
    CMApiClient cmApiClient = mock(CMApiClient.class);
    // Each test supplies only the service name setting; the CM API client and cluster info service
    // come from mocks.
    Map<String, Object> config = ImmutableMap.of("cm.metrics.service.name", "asd");
    KafkaMetricsConfig kafkaMetricsConfig = new KafkaMetricsConfig(
        "com.welridor.smm.kafka.services.metric.NO_OP", 0L, 0L, 0L, 0L, 1,
        config);
    CmKafkaClusterInfoService cmKafkaClusterInfoService = mock(CmKafkaClusterInfoService.class);
    // The emitter is handed a cluster info service whose getClusterName returns a fixed name, so
    // only the CM API responses vary between tests.
    when(cmKafkaClusterInfoService.getClusterName()).thenReturn("asd");
    metricsEmitter = new CMMetricsEmitter(cmApiClient, kafkaMetricsConfig, cmKafkaClusterInfoService);
    // No apiGet call is stubbed, so the mock returns null for the roles lookup and emission is
    // expected to fail with a RuntimeException.
    Assertions.assertThrows(RuntimeException.class, () -> metricsEmitter.emitMetrics(ImmutableMap.of()));
  }

  @Test
  public void testConfigsCalledTwice() {
    CMApiClient cmApiClient = mock(CMApiClient.class);
    Map<String, Object> config = ImmutableMap.of("cm.metrics.service.name", "asd");
    KafkaMetricsConfig kafkaMetricsConfig = new KafkaMetricsConfig(
        "com.welridor.smm.kafka.services.metric.NO_OP", 0L, 0L, 0L, 0L, 1,
        config);
    CmKafkaClusterInfoService cmKafkaClusterInfoService = mock(CmKafkaClusterInfoService.class);
    when(cmKafkaClusterInfoService.getClusterName()).thenReturn("asd");
    metricsEmitter = new CMMetricsEmitter(cmApiClient, kafkaMetricsConfig, cmKafkaClusterInfoService);
    Assertions.assertThrows(RuntimeException.class, () -> metricsEmitter.emitMetrics(ImmutableMap.of()));
    // Mockito matches these arguments by equals, so a freshly built ImmutableMap with the same
    // entries matches the one the emitter passes.
    verify(cmApiClient,
           times(2)).apiGet("/cm/service/roles", ImmutableMap.of("contentType", "application/json"),
                            RolesResponse.class);
  }

  @Test
  public void testConfigFailsOnlyInitially() throws Exception {
    CMApiClient cmApiClient = mock(CMApiClient.class);
    BasicFirehoseClient basicFirehoseClient = mock(BasicFirehoseClient.class);
    KafkaMetricsConfig kafkaMetricsConfig = new KafkaMetricsConfig(
        "com.welridor.smm.kafka.services.metric.NO_OP", 0L, 0L, 0L, 0L,
        1, ImmutableMap.of("cm.metrics.service.name", "asd"));
    CmKafkaClusterInfoService cmKafkaClusterInfoService = mock(CmKafkaClusterInfoService.class);
    when(cmKafkaClusterInfoService.getClusterName()).thenReturn("asd");
    // Unlike the other tests, a mocked BasicFirehoseClient is also passed to the constructor.
    metricsEmitter = new CMMetricsEmitter(cmApiClient, kafkaMetricsConfig, cmKafkaClusterInfoService, basicFirehoseClient);

    HostRef hostRef = new HostRef("localhost");
    // The role name becomes the path segment of the config URL stubbed below,
    // /cm/service/roles/smon/config.
    Role role = new Role("SERVICEMONITOR", "smon", hostRef);
    RolesResponse rolesResponse = new RolesResponse(ImmutableList.of(role));
    // The port is given as the string "1000", and the third field is left null.
    RoleConfig roleConfig = new RoleConfig("firehose_listen_port", "1000", null);
    RoleConfigResponse roleConfigResponse = new RoleConfigResponse(ImmutableList.of(roleConfig));

    when(cmApiClient.apiGet("/cm/service/roles",
                            ImmutableMap.of("contentType", "application/json"),
                            RolesResponse.class)).thenReturn(rolesResponse);
    // The stub also requires the view FULL parameter; a call with other parameters would get null
    // back from the mock.
    when(cmApiClient.apiGet("/cm/service/roles/smon/config",
                            ImmutableMap.of("contentType", "application/json",
                                            "view", "FULL"),
                            RoleConfigResponse.class)).thenReturn(roleConfigResponse);

    // No exception is expected once both endpoints return data.
    metricsEmitter.emitMetrics(ImmutableMap.of());

    // Even on success the roles endpoint is queried twice, while the role config is fetched only
    // once.
    verify(cmApiClient,
       times(2)).apiGet("/cm/service/roles", ImmutableMap.of("contentType", "application/json"),
                        RolesResponse.class);
    verify(cmApiClient, times(1))
      .apiGet("/cm/service/roles/smon/config",
              ImmutableMap.of("contentType", "application/json", "view", "FULL"), RoleConfigResponse.class);
  }
}
