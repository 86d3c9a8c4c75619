/*
 * Tests how StreamsReplicationManagerService behaves when its replication-manager endpoint is not
 * configured or returns nothing. The HTTP client, web targets, request builders and Kafka admin
 * client are Mockito mocks injected by the JUnit 4 runner. The admin client chain reports the
 * cluster id dummyClusterId, and the client maps exact URIs to targets. With no config, every
 * query must throw InvalidConfigException. With a config whose cluster-info request returns null,
 * every query must throw a RuntimeException. Once cluster info becomes available, the same service
 * instance must answer a timeline query from the stubbed latency and byte-rate endpoints.
 */
package com.welridor.smm.kafka.services.replication;

import com.welridor.smm.kafka.common.config.StreamsReplicationManagerConfig;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.replication.core.TimeWindow;
import com.welridor.smm.kafka.services.replication.core.TimelineMetricEntry;
import com.welridor.smm.kafka.services.replication.core.TimelineMetrics;
import com.welridor.smm.kafka.services.replication.dtos.ClusterInfoDTO;
import com.welridor.smm.kafka.services.replication.dtos.TopicTimelineMetricsDTO;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.common.KafkaFuture;
import org.junit.Test;
import org.junit.jupiter.api.Assertions;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class SRMNotAvailableTest {

  private static final String PROTOCOL = "http";
  private static final String HOSTNAME = "localhost";
  private static final int PORT = 1234;
  private static final String KAFKA_CLUSTER_ID = "dummyClusterId";
  private static final String TOPIC_NAME = "any";

  /**
   * Each request builder pairs with one web target below, so each stubbed URI yields its own
   * canned response.
   */
  @Mock
  private Invocation.Builder mockRequestClusterInfo;
  @Mock
  private Invocation.Builder mockRequestReplicationLatency;
  @Mock
  private Invocation.Builder mockRequestByteRate;
  @Mock
  private WebTarget mockTargetClusterInfo;
  @Mock
  private WebTarget mockReplicationLatency;
  @Mock
  private WebTarget mockByteRate;
  @Mock
  private Invocation.Builder mockRequestGeneric;
  @Mock
  private WebTarget mockTargetGeneric;
  @Mock
  private Client mockClient;
  @Mock
  private AdminClient adminClient;
  @Mock
  private KafkaFuture<String> clusterIdFuture;
  @Mock
  private DescribeClusterResult describeClusterResult;
  private StreamsReplicationManagerService srmService;

  /**
   * A null config stands for no replication manager being configured; every query form, with one
   * or two cluster names and either span, is expected to fail with InvalidConfigException.
   */
  @Test
  public void srmNotConfiguredTest() {
    srmService = new StreamsReplicationManagerService(null, mockClient, adminClient);
    Assertions.assertThrows(InvalidConfigException.class,
                 () -> srmService.topicReplicationStats("any", "any", get1WeekTimeSpan()));
    Assertions.assertThrows(InvalidConfigException.class,
                 () -> srmService.topicReplicationStatsForColocatedCluster("any", getDummyTimeSpan()));
    Assertions.assertThrows(InvalidConfigException.class,
                 () -> srmService.topicReplicationStatsForColocatedCluster("any", get1WeekTimeSpan()));
    Assertions.assertThrows(InvalidConfigException.class,
                 () -> srmService.topicReplicationStats("any", "any", get1WeekTimeSpan()));
    Assertions.assertThrows(InvalidConfigException.class,
                 () -> srmService.topicTimelineMetrics("any", get1WeekTimeSpan()));
    Assertions.assertThrows(InvalidConfigException.class,
                 () -> srmService.topicReplicationStatsWithoutTimeLineMetrics("any", "any", getDummyTimeSpan()));
    Assertions.assertThrows(InvalidConfigException.class,
                 () -> srmService.topicTimelineMetrics("any", "any", "any", get1WeekTimeSpan()));
  }

  @Test
  public void testSRMServiceNotAvailable() throws URISyntaxException, InterruptedException, ExecutionException,
          TimeoutException {
    // Points the service at http on localhost:1234, the base of every URI stubbed below.
    StreamsReplicationManagerConfig config = new StreamsReplicationManagerConfig();
    config.setProtocol(PROTOCOL);
    config.setHostPorts(HOSTNAME + ":" + PORT);

    // The test expects the cluster-info lookup at this exact URI, ending in the id the admin
    // client reports; any other URI gets Mockito's default null from the client mock.
    URI uri = new URI("http://localhost:1234/v2/cluster-info/dummyClusterId");
    Mockito.when(mockTargetClusterInfo.request()).thenReturn(mockRequestClusterInfo);
    Mockito.when(mockClient.target(ArgumentMatchers.eq(uri)))
        .thenReturn(mockTargetClusterInfo);
    // A null body simulates a replication manager that returns no cluster information, which each
    // query below must turn into a RuntimeException.
    Mockito.when(mockRequestClusterInfo.get(ArgumentMatchers.any(GenericType.class))).thenReturn(null);

    // The admin chain describeCluster, then clusterId, then get with a timeout yields
    // dummyClusterId, the id placed in every stubbed URI.
    Mockito.when(clusterIdFuture.get(ArgumentMatchers.anyLong(), ArgumentMatchers.any())).thenReturn("dummyClusterId");
    Mockito.when(describeClusterResult.clusterId()).thenReturn(clusterIdFuture);
    Mockito.when(adminClient.describeCluster(ArgumentMatchers.any())).thenReturn(describeClusterResult);

    srmService = new StreamsReplicationManagerService(config, mockClient, adminClient);

    Assertions.assertThrows(RuntimeException.class,
                 () -> srmService.topicTimelineMetrics("any", get1WeekTimeSpan()));
    Assertions.assertThrows(RuntimeException.class,
                 () -> srmService.clusterReplicationStatsForColocatedCluster(get1WeekTimeSpan()));
    Assertions.assertThrows(RuntimeException.class,
                 () -> srmService.clusterReplicationStatsForColocatedCluster(getDummyTimeSpan()));
    Assertions.assertThrows(RuntimeException.class,
                 () -> srmService.topicReplicationStatsForColocatedCluster("any", getDummyTimeSpan()));
    Assertions.assertThrows(RuntimeException.class,
                 () -> srmService.topicReplicationStatsForColocatedCluster("any", getDummyTimeSpan()));
    Assertions.assertThrows(RuntimeException.class,
                 () -> srmService.topicTimelineMetricsForColocatedCluster("any", getDummyTimeSpan()));

  }

  @Test
  public void testSRMNotAvailableThenAvailable() throws URISyntaxException, InterruptedException, ExecutionException,
          TimeoutException, InvalidConfigException {
    StreamsReplicationManagerConfig config = new StreamsReplicationManagerConfig();
    config.setProtocol(PROTOCOL);
    config.setHostPorts(HOSTNAME + ":" + PORT);


    Mockito.when(clusterIdFuture.get(ArgumentMatchers.anyLong(), ArgumentMatchers.any())).thenReturn("dummyClusterId");
    Mockito.when(describeClusterResult.clusterId()).thenReturn(clusterIdFuture);
    Mockito.when(adminClient.describeCluster(ArgumentMatchers.any())).thenReturn(describeClusterResult);

    URI uri = new URI("http://localhost:1234/v2/cluster-info/dummyClusterId");
    Mockito.when(mockTargetClusterInfo.request()).thenReturn(mockRequestClusterInfo);
    Mockito.when(mockClient.target(ArgumentMatchers.eq(uri)))
        .thenReturn(mockTargetClusterInfo);
    Mockito.when(mockRequestClusterInfo.get(ArgumentMatchers.any(GenericType.class))).thenReturn(null);
    srmService = new StreamsReplicationManagerService(config, mockClient, adminClient);
    // The first query runs while cluster info is still null and must fail.
    Assertions.assertThrows(RuntimeException.class,
                 () -> srmService.topicTimelineMetrics("any", getDummyTimeSpan()));
    // Restubbing the same builder makes cluster info available; because the same service instance
    // is reused, this shows that an earlier failure does not block a later lookup.
    Mockito.when(mockRequestClusterInfo.get(ArgumentMatchers.any(GenericType.class)))
           .thenReturn(new ClusterInfoDTO("dummyClusterId", "dummyClusterId"));

    TimelineMetrics timelineMetrics = new TimelineMetrics();
    TimelineMetricEntry timelineMetricEntry = new TimelineMetricEntry();

    timelineMetricEntry.setAvg(10.0);
    // The expected map below is {3: 10.0}, so the test expects the third TimeWindow value to
    // become the key and the entry's avg to become the value.
    timelineMetricEntry.setRange(new TimeWindow(1L, 2L, 3L, "kein description"));
    timelineMetrics.setMetrics(Collections.singletonList(timelineMetricEntry));

    // The from=1 and to=2 parameters come from getDummyTimeSpan, so the span's start and end are
    // expected in the query string as milliseconds.
    URI replicationLatencyUri = new URI("http://localhost:1234/v2/topic-metrics/dummyClusterId/any/replication-latency-ms?from=1&to=2");
    Mockito.when(mockReplicationLatency.request()).thenReturn(mockRequestReplicationLatency);
    Mockito.when(mockClient.target(ArgumentMatchers.eq(replicationLatencyUri)))
        .thenReturn(mockReplicationLatency);
    // Latency and byte-rate return the same metrics object, so both timelines in the result are
    // expected to be equal.
    Mockito.when(mockRequestReplicationLatency.get(TimelineMetrics.class)).thenReturn(timelineMetrics);

    URI byteRateUri = new URI("http://localhost:1234/v2/topic-metrics/dummyClusterId/any/byte-rate?from=1&to=2");
    Mockito.when(mockByteRate.request()).thenReturn(mockRequestByteRate);
    Mockito.when(mockClient.target(ArgumentMatchers.eq(byteRateUri)))
        .thenReturn(mockByteRate);
    Mockito.when(mockRequestByteRate.get(TimelineMetrics.class)).thenReturn(timelineMetrics);

    TopicTimelineMetricsDTO topicTimelineMetrics = srmService.topicTimelineMetrics("any", getDummyTimeSpan());
    // The single-cluster overload is expected to mark the target cluster as colocated.
    Assertions.assertTrue(topicTimelineMetrics.isTargetClusterColocated());
    Map<Long, Double> map = new HashMap<>();
    map.put(3L, 10.0);
    Assertions.assertEquals(map, topicTimelineMetrics.getThroughputTimelineMetrics());
    Assertions.assertEquals(map, topicTimelineMetrics.getReplicationLatencyTimelineMetrics());
  }

  private TimeSpan getDummyTimeSpan() {
    // A span from 1 ms to 2 ms after the epoch, matching the from and to parameters stubbed above.
    return new TimeSpan(1l, 2l);
  }

  /**
   * A span covering the last 7 × 24 = 168 hours up to now, in epoch milliseconds.
   */
  private TimeSpan get1WeekTimeSpan() {
    Instant now = Instant.now();
    Instant past = now.minus(7 * 24, ChronoUnit.HOURS); // hours for 1 week
    return new TimeSpan(past.toEpochMilli(), now.toEpochMilli());
  }


}
