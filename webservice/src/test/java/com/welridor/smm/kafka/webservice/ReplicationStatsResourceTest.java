package com.welridor.smm.kafka.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpServer;
import com.welridor.smm.stubs.srm.StreamsReplicationManagerStandIn;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ws.rs.client.WebTarget;

import org.apache.kafka.streams.integration.utils.EmbeddedKafkaCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The replication endpoints of the running program, configured against the SRM stand-in and its sample data
 * (flows primary->secondary and secondary->backup; the program's cluster is "secondary").
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class ReplicationStatsResourceTest {
    /**
     * Started before APP, whose bootstrap-servers override reads it.
     */
    static final EmbeddedKafkaCluster CLUSTER = new EmbeddedKafkaCluster(1);
    static final HttpServer SRM;

    static {
        try (InputStream data = StreamsReplicationManagerStandIn.class.getResourceAsStream("replication-data.json")) {
            CLUSTER.start();
            SRM = StreamsReplicationManagerStandIn.start(0, data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final DropwizardAppExtension<SmmConfiguration> APP = new DropwizardAppExtension<>(SmmApplication.class,
            "conf/smm.yaml",
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"),
            ConfigOverride.config("kafkaBootstrapServers", CLUSTER::bootstrapServers),
            CmStandIn.port(),
            ConfigOverride.config("latencyMetricsConfig.enable.latency.metrics.processing", "false"),
            ConfigOverride.config("streamsReplicationManagerConfig.protocol", "http"),
            ConfigOverride.config("streamsReplicationManagerConfig.hostPorts", () -> "localhost:" + SRM.getAddress().getPort()));

    @AfterAll
    static void stopHosts() {
        SRM.stop(0);
        CLUSTER.stop();
    }

    /**
     * The version segment goes between /api/ and /admin, so
     * api("v2").path("topics/primary/secondary") becomes
     * /api/v2/admin/replication-stats/topics/primary/secondary.
     */
    private WebTarget api(String version) {
        return APP.client().target("http://127.0.0.1:" + APP.getLocalPort() + "/api/" + version + "/admin/replication-stats");
    }

    @Test
    void statsAndTimelinesComeFromSrm() {
        assertEquals(true, api("v1").path("is-configured").request().get(Boolean.class));
        assertEquals(true, api("v2").path("is-configured").request().get(Boolean.class));

        // v1 keys its entries by source->target, and lists only primary->secondary. v2 lists both
        // sample flows, so it has 2 entries.
        JsonNode v1 = api("v1").queryParam("duration", "LAST_ONE_HOUR").request().get(JsonNode.class);
        assertEquals(List.of("primary->secondary"), Lists.newArrayList(v1.get("clusterReplicationStatsEntryMap").fieldNames()));
        JsonNode v2 = api("v2").queryParam("duration", "LAST_ONE_HOUR").request().get(JsonNode.class);
        assertEquals(2, v2.get("clusterReplicationStatsEntryMap").size());

        // v2 names both source and target, while v1 names only the source. Both must return the
        // same per-topic stats for primary into secondary, which cover 2 topics.
        JsonNode topics = api("v2").path("topics/primary/secondary").request().get(JsonNode.class);
        assertEquals(2, topics.get("replicationStatsByTopic").size());
        assertEquals(topics.get("replicationStatsByTopic"),
                api("v1").path("primary/topics").request().get(JsonNode.class).get("replicationStatsByTopic"));

        // A 30-minute window: from = now - 1,800,000 ms. The same from and to are sent to both v2
        // forms, so their bodies can be compared in full.
        long now = System.currentTimeMillis();
        JsonNode upstream = api("v2").path("topics/primary/secondary/orders")
                .queryParam("from", now - 30 * 60_000L).queryParam("to", now).request().get(JsonNode.class);
        // The replicated topic name primary.orders is the source alias, a dot, then the topic.
        // Looked up by that name, it must give the same result as naming primary, secondary and
        // orders separately.
        assertEquals(upstream, api("v2").path("topics/primary.orders")
                .queryParam("from", now - 30 * 60_000L).queryParam("to", now).request().get(JsonNode.class));
        // v1 takes a named duration instead of from and to, so only the field names are compared,
        // not the values.
        assertEquals(Lists.newArrayList(upstream.fieldNames()), Lists.newArrayList(api("v1").path("topics/primary.orders")
                .queryParam("duration", "LAST_THIRTY_MINUTES").request().get(JsonNode.class).fieldNames()));
    }
}
