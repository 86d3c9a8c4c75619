package com.welridor.smm.kafka.services.replication;

import com.google.common.collect.Iterables;
import com.sun.net.httpserver.HttpServer;
import com.welridor.smm.kafka.common.config.StreamsReplicationManagerConfig;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.replication.core.ReplicationStatus;
import com.welridor.smm.kafka.services.replication.dtos.ClusterReplicationStatsEntryDTO;
import com.welridor.smm.kafka.services.replication.dtos.TopicReplicationStatsDTO;
import com.welridor.smm.kafka.services.replication.dtos.TopicTimelineMetricsDTO;
import com.welridor.smm.stubs.srm.StreamsReplicationManagerStandIn;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.streams.integration.utils.EmbeddedKafkaCluster;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The service against the SRM stand-in serving its sample data file (replication-data.json: flows primary->secondary
 * and secondary->backup, the colocated cluster is "secondary"), with a real broker for the cluster id.
 */
class StreamsReplicationManagerServiceStandInTest {

  @Test
  void replicationStatsAndTimelinesFromSrm() throws Exception {
    EmbeddedKafkaCluster kafka = new EmbeddedKafkaCluster(1);
    kafka.start();
    HttpServer srm;
    // The stream is closed as soon as start returns, so start has to read the whole file before
    // then.
    try (InputStream data = StreamsReplicationManagerStandIn.class.getResourceAsStream("replication-data.json")) {
      srm = StreamsReplicationManagerStandIn.start(0, data);
    }
    StreamsReplicationManagerConfig config = new StreamsReplicationManagerConfig();
    config.setProtocol("http");
    // The port is read back from the running server, since 0 was passed to start.
    config.setHostPorts("localhost:" + srm.getAddress().getPort());
    StreamsReplicationManagerService service = new StreamsReplicationManagerService(config,
        AdminClient.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, kafka.bootstrapServers())));
    try {
      TimeSpan lastHour = new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_HOUR);
      assertEquals(Set.of("primary->secondary", "secondary->backup"),
          service.clusterReplicationStats(lastHour).clusterReplicationStatsEntryMap().keySet());
      // getOnlyElement throws unless exactly one flow targets the colocated cluster, here
      // primary->secondary.
      ClusterReplicationStatsEntryDTO intoColocated = Iterables.getOnlyElement(
          service.clusterReplicationStatsForColocatedCluster(lastHour).clusterReplicationStatsEntryMap().values());
      assertEquals(ReplicationStatus.ACTIVE, intoColocated.status());
      assertTrue(intoColocated.targetClusterColocated());

      // latest samples: orders 110 ms and 2048 B/s, payments 95 ms and 512 B/s
      TopicReplicationStatsDTO topics = service.topicReplicationStatsForColocatedCluster("primary", TimeSpan.EMPTY);
      // Replicated topic names carry the source cluster as a prefix.
      assertEquals(Set.of("primary.orders", "primary.payments"), topics.replicationStatsByTopic().keySet());
      assertEquals(110.0, topics.replicationStatsByTopic().get("primary.orders").replicationLatencyMs().avg());
      // With TimeSpan.EMPTY each timeline holds one point. Throughput adds up the topics: 2048 +
      // 512 = 2560.
      assertEquals(Collections.singletonList(2560.0), List.copyOf(topics.throughputTimelineMetrics().values()));
      // Latency is the mean over the topics: (110 + 95) / 2 = 102.5.
      assertEquals(Collections.singletonList(102.5), List.copyOf(topics.replicationLatencyTimelineMetrics().values()));
      assertTrue(topics.targetClusterColocated());

      // the last 30 minutes hold the samples taken 1, 6, 12 and 25 minutes before the stand-in started
      long now = System.currentTimeMillis();
      TimeSpan fromTo = new TimeSpan(now - 30 * 60_000L, now);
      TopicTimelineMetricsDTO upstream = service.topicTimelineMetrics("primary", "secondary", "orders", fromTo);
      // The window must stay longer than 25 minutes, or the oldest sample drops out and the count
      // falls below 4.
      assertEquals(4, upstream.getThroughputTimelineMetrics().size());
      // The replicated name primary.orders, read against the colocated cluster, names the same
      // flow as the call above, so both calls must give equal DTOs.
      assertEquals(upstream, service.topicTimelineMetrics("primary.orders", fromTo));
    } finally {
      service.close();
      srm.stop(0);
      kafka.stop();
    }
  }
}
