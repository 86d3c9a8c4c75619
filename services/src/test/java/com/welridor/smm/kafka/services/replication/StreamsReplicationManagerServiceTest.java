/*
 * Unit tests for the replication manager service that replace the JAX-RS client, the admin client
 * and its cluster-id future with Mockito mocks, then check both the returned DTOs and the exact
 * URIs the service asks the client to target. Setup configures two hosts on one hostname and stubs
 * the cluster-info request so the colocated cluster resolves to the alias dummyClusterId. Each
 * test stubs the REST targets it expects, calls one service method, and compares results or
 * captures every URI passed to the client. Host rotation is checked by making every stats request
 * fail and confirming that successive attempts switch ports.
 */
package com.welridor.smm.kafka.services.replication;

import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.StreamsReplicationManagerConfig;
import com.welridor.smm.kafka.common.utils.HashMaps;
import com.welridor.smm.kafka.services.common.errors.InvalidConfigException;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.replication.core.ClusterReplicationStats;
import com.welridor.smm.kafka.services.replication.core.ClusterReplicationStatsEntry;
import com.welridor.smm.kafka.services.replication.core.ReplicationStatus;
import com.welridor.smm.kafka.services.replication.core.TimeWindow;
import com.welridor.smm.kafka.services.replication.core.TimelineMetricEntry;
import com.welridor.smm.kafka.services.replication.core.TimelineMetrics;
import com.welridor.smm.kafka.services.replication.core.TopicReplicationStatsEntry;
import com.welridor.smm.kafka.services.replication.dtos.ClusterInfoDTO;
import com.welridor.smm.kafka.services.replication.dtos.ClusterReplicationStatsDTO;
import com.welridor.smm.kafka.services.replication.dtos.TopicReplicationStatsDTO;
import com.welridor.smm.kafka.services.replication.dtos.TopicReplicationStatsEntryDTO;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

@RunWith(MockitoJUnitRunner.class)
public class StreamsReplicationManagerServiceTest {

  private static final String PROTOCOL = "http";
  private static final String HOSTNAME = "localhost";
  private static final int PORT1 = 1234;
  private static final int PORT2 = 1235;
  private static final int QUERY_MINUTES = 10;
  private static final String V2_REPLICATIONS_PATH = "/v2/replications";
  /**
   * Matches the alias resolved in setup and the 1-to-2 span built by getTimeSpan.
   */
  private static final String V2_REPLICATIONS_QUERY_PARAMS = "targets=dummyClusterId&from=1&to=2";
  /**
   * Query the service is expected to send for the last-thirty-minutes time period.
   */
  private static final String MINUTES_30 = "minutes=30";

  /**
   * Two request and target mock pairs keep the cluster-info call apart from the stats calls, so
   * each can return a different type.
   */
  @Mock
  private Invocation.Builder mockRequestClusterInfo;
  @Mock
  private WebTarget mockTargetClusterInfo;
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

  /**
   * The real service under test, not SRMServiceForTest.
   */
  private StreamsReplicationManagerService service;

  @Before
  public void setup() throws InterruptedException, ExecutionException, TimeoutException, URISyntaxException {
    StreamsReplicationManagerConfig config = new StreamsReplicationManagerConfig();
    config.setProtocol(PROTOCOL);
    // Two hosts share one hostname on different ports; the tests expect the first request to use
    // PORT1 and a failed one to move on to PORT2.
    config.setHostPorts(HOSTNAME + ":" + PORT1 + "," +HOSTNAME + ":" + PORT2);
    // The expected cluster-info URI shows the service prefixing paths with /v2 and addressing the
    // first host; the client mock matches only this exact URI.
    URI uri = new URI(PROTOCOL + "://" + HOSTNAME + ":" + PORT1 +
      "/v2/cluster-info/" + "dummyClusterId");
    Mockito.when(mockTargetClusterInfo.request()).thenReturn(mockRequestClusterInfo);
    Mockito.when(mockClient.target(Mockito.eq(uri))).thenReturn(mockTargetClusterInfo);
    // Cluster id and alias both come back as dummyClusterId, which is why later stats queries
    // carry targets=dummyClusterId.
    Mockito.when(mockRequestClusterInfo.get(Mockito.any(GenericType.class)))
      .thenReturn(new ClusterInfoDTO("dummyClusterId", "dummyClusterId"));
    // Any timeout value is accepted, so the test does not depend on how long the service waits for
    // the cluster id.
    Mockito.when(clusterIdFuture.get(Mockito.anyLong(), Mockito.any()))
      .thenReturn("dummyClusterId");
    Mockito.when(describeClusterResult.clusterId())
      .thenReturn(clusterIdFuture);
    Mockito.when(adminClient.describeCluster(Mockito.any()))
      .thenReturn(describeClusterResult);

    service = new StreamsReplicationManagerService(config, mockClient, adminClient);
  }

  @Test
  public void testTopicReplicationStats() throws URISyntaxException, InvalidConfigException {
    // The single entry the stubbed stats endpoint returns; its DTO form below must match it field
    // for field.
    HashMap<String, TopicReplicationStatsEntry> topicReplicationStatsEntryMap = HashMaps.create("whatsupsir?",
        new TopicReplicationStatsEntry("whatsupsir?", "upstreamTopic", "topic", "sourceCluster", "targetCluster", 1,
        0, null, null, null));
    Map<String, TopicReplicationStatsEntryDTO> expectedMap = ImmutableMap.of("whatsupsir?",
        new TopicReplicationStatsEntryDTO("whatsupsir?", "upstreamTopic", "topic", "sourceCluster", "targetCluster", 1, 0,
        null, null, null));

    // Both metric maps expect one point, key 1 and value 0.0, derived from the single timeline
    // entry stubbed below.
    TopicReplicationStatsDTO expected = new TopicReplicationStatsDTO(expectedMap,
        ImmutableMap.of(1L, 0.0d), ImmutableMap.of(1L, 0.0d), false);

    URI replicationUri = new URI(PROTOCOL, null, HOSTNAME, PORT1,
        "/v2/remote-topics/sourceCluster/targetCluster",  MINUTES_30, null);
    // All three stats URIs resolve to the same target and request mocks; the type passed to get
    // picks the response, the entry map for a GenericType and the timeline for
    // TimelineMetrics.class.
    Mockito.when(mockTargetGeneric.request()).thenReturn(mockRequestGeneric);
    Mockito.when(mockClient.target(Mockito.eq(replicationUri))).thenReturn(mockTargetGeneric);
    Mockito.when(mockRequestGeneric.get(Mockito.any(GenericType.class)))
        .thenReturn(topicReplicationStatsEntryMap);

    TimelineMetrics timeLineMetrics = new TimelineMetrics();
    TimelineMetricEntry metricEntry = new TimelineMetricEntry();
    metricEntry.setAvg(0.0d);
    // One window from 0 to 2; the latency and byte-rate endpoints both return this timeline.
    metricEntry.setRange(new TimeWindow(0L, 2L, 1L, ""));
    timeLineMetrics.setMetrics(Collections.singletonList(metricEntry));
    URI replicationLatencyURI = new URI(PROTOCOL, null, HOSTNAME, PORT1,
        "/v2/cluster-metrics/sourceCluster/targetCluster/replication-latency-ms",  MINUTES_30, null);
    Mockito.when(mockTargetGeneric.request()).thenReturn(mockRequestGeneric);
    Mockito.when(mockClient.target(Mockito.eq(replicationLatencyURI))).thenReturn(mockTargetGeneric);
    Mockito.when(mockRequestGeneric.get(TimelineMetrics.class)).thenReturn(timeLineMetrics);

    URI byteRateUri = new URI(PROTOCOL, null, HOSTNAME, PORT1,
        "/v2/cluster-metrics/sourceCluster/targetCluster/byte-rate",  MINUTES_30, null);
    Mockito.when(mockTargetGeneric.request()).thenReturn(mockRequestGeneric);
    Mockito.when(mockClient.target(Mockito.eq(byteRateUri))).thenReturn(mockTargetGeneric);
    Mockito.when(mockRequestGeneric.get(TimelineMetrics.class)).thenReturn(timeLineMetrics);
    // LAST_THIRTY_MINUTES must become the minutes=30 query; any other query would match no stub
    // and leave the mocked client returning null.
    TopicReplicationStatsDTO actual = service.topicReplicationStats("sourceCluster",
        "targetCluster", new TimeSpan(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES));
    assertEquals(expected, actual);
  }

  @Test
  public void testClusterReplicationStats() throws InvalidConfigException, URISyntaxException {
    Map<String, ClusterReplicationStatsEntry> clusterReplicationStatsEntryMap =
      ImmutableMap.of("something", new ClusterReplicationStatsEntry("something", "sourceCluster", "targetCluster",
        ReplicationStatus.ACTIVE, "active because it is active", 1, 1, null, null, null));
    // The expected DTO is built from the same entry map and tagged with the alias resolved in
    // setup.
    ClusterReplicationStatsDTO expected = ClusterReplicationStatsDTO.from(new ClusterReplicationStats(clusterReplicationStatsEntryMap), "dummyClusterId");

    URI replicationUri = new URI(PROTOCOL, null, HOSTNAME, PORT1,
        V2_REPLICATIONS_PATH,  V2_REPLICATIONS_QUERY_PARAMS, null);
    Mockito.when(mockTargetGeneric.request()).thenReturn(mockRequestGeneric);
    Mockito.when(mockClient.target(Mockito.eq(replicationUri))).thenReturn(mockTargetGeneric);
    Mockito.when(mockRequestGeneric.get(Mockito.any(GenericType.class))).thenReturn(clusterReplicationStatsEntryMap);

    ClusterReplicationStatsDTO actual = service.clusterReplicationStatsForColocatedCluster(getTimeSpan());
    assertEquals(expected, actual);

    ArgumentCaptor<URI> uriCaptor = ArgumentCaptor.forClass(URI.class);
    // Exactly two targets: the cluster-info lookup first, then the replications query, which is
    // why index 1 is inspected.
    verify(mockClient, times(2)).target(uriCaptor.capture());
    List<URI> uris = uriCaptor.getAllValues();
    assertEquals(2, uris.size());
    assertEquals(PROTOCOL, uris.get(1).getScheme());
    assertEquals(HOSTNAME, uris.get(1).getHost());
    assertEquals(PORT1, uris.get(1).getPort());
    assertEquals("/v2/replications", uris.get(1).getPath());
    // The from and to values come straight from the 1 and 2 of getTimeSpan.
    assertTrue(uris.get(1).getQuery().contains("targets=dummyClusterId&from=1&to=2"));
  }

  @Test
  public void testHostRotation() throws InvalidConfigException, URISyntaxException {
    // One shared instance lets assertSame prove that the exception escapes the service unwrapped.
    RuntimeException expected = new RuntimeException();

    URI replicationUri = new URI(PROTOCOL, null, HOSTNAME, PORT1,
        V2_REPLICATIONS_PATH,  V2_REPLICATIONS_QUERY_PARAMS, null);
    Mockito.when(mockTargetGeneric.request()).thenReturn(mockRequestGeneric);
    Mockito.when(mockClient.target(Mockito.eq(replicationUri))).thenReturn(mockTargetGeneric);

    URI replicationUri2 = new URI(PROTOCOL, null, HOSTNAME, PORT2,
        V2_REPLICATIONS_PATH,  V2_REPLICATIONS_QUERY_PARAMS, null);
    Mockito.when(mockTargetGeneric.request()).thenReturn(mockRequestGeneric);
    // Both ports map to the same target, so the thrown exception is identical whichever host is
    // tried.
    Mockito.when(mockClient.target(Mockito.eq(replicationUri2))).thenReturn(mockTargetGeneric);

    Mockito.when(mockRequestGeneric.get(Mockito.any(GenericType.class))).thenThrow(expected);

    // do query twice
    try {
      // The first call resolves the alias, then fails on PORT1; the alias stays cached for the
      // second call.
      service.clusterReplicationStatsForColocatedCluster(getTimeSpan());
    } catch(RuntimeException e) {
      assertSame(expected, e);
    }

    try {
      // The second call skips the cluster-info lookup and retries the replications query on PORT2.
      service.clusterReplicationStatsForColocatedCluster(getTimeSpan());
    } catch(RuntimeException e) {
      assertSame(expected, e);
    }

    // verify that appropriate requests were called:
    // * initial request to get cluster info
    //   (in a real service, this will succeed and return an actual id; we've mocked it for the test)
    // * first attempt to get replications
    // * second attempt to get replications, with a different port
    ArgumentCaptor<URI> uriCaptor = ArgumentCaptor.forClass(URI.class);
    // Three targets in all, one cluster-info request plus one replications request per call,
    // proving the alias was fetched only once.
    verify(mockClient, times(3)).target(uriCaptor.capture());
    List<URI> uris = uriCaptor.getAllValues();
    for (int i = 0; i < uris.size(); i++) {
      if (i == 0) {
        //skip first one
        continue;
      }
      assertEquals(PROTOCOL, uris.get(i).getScheme());
      assertEquals(HOSTNAME, uris.get(i).getHost());
      assertEquals(V2_REPLICATIONS_PATH, uris.get(i).getPath());
      assertTrue(uris.get(i).getQuery().contains(V2_REPLICATIONS_QUERY_PARAMS));
    }
    // The port order, PORT1 then PORT2, shows that the failed host is rotated out for the next
    // request.
    assertEquals(PORT1, uris.get(1).getPort());
    assertEquals(PORT2, uris.get(2).getPort());
  }

  private TimeSpan getTimeSpan() {
    // Fixed bounds 1 and 2 that appear as from=1&to=2 in the expected query.
    return new TimeSpan(1L, 2L);
  }
}
