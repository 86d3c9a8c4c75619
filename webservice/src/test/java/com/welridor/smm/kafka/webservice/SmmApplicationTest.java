package com.welridor.smm.kafka.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.processor.AlertCache;
import com.welridor.smm.kafka.monitoring.processor.LatencyMetricsProcessor;
import com.welridor.smm.kafka.services.management.BrokerManagementService;
import com.welridor.smm.kafka.services.management.TopicManagementService;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.AlertNotifications;
import com.welridor.smm.kafka.notification.api.Resource;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.streams.integration.utils.EmbeddedKafkaCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(DropwizardExtensionsSupport.class)
class SmmApplicationTest {
    static final EmbeddedKafkaCluster CLUSTER = new EmbeddedKafkaCluster(1);

    static {
        try {
            CLUSTER.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No streamsReplicationManagerConfig is given, so replication stays unconfigured, as
     * replicationIsNotConfigured relies on.
     */
    static final DropwizardAppExtension<SmmConfiguration> APP = new DropwizardAppExtension<>(SmmApplication.class,
            "conf/smm.yaml",
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"),
            ConfigOverride.config("kafkaBootstrapServers", CLUSTER::bootstrapServers),
            CmStandIn.port());

    @AfterAll
    static void stopBroker() {
        CLUSTER.stop();
    }

    private WebTarget api(String path) {
        return APP.client().target("http://127.0.0.1:" + APP.getLocalPort() + "/api/v1/admin/" + path);
    }

    @Test
    void versionIsTheBuildVersion() {
        Map<?, ?> version = api("version").request().get(Map.class);
        // The build must set project.version. If it is absent, Map.of throws a
        // NullPointerException on the null value.
        assertEquals(Map.of("version", System.getProperty("project.version")), version);
    }

    @Test
    void unsecuredRunIsAnonymous() {
        assertEquals(Map.of("response", "success", "user", "anonymous"), api("auth/access").request().get(Map.class));
        assertEquals(Map.of("response", "fail", "user", "anonymous"),
                api("auth/login").request().post(Entity.json(""), Map.class));
        Response logout = api("auth/logout").request().get();
        assertEquals(200, logout.getStatus());
        // A max age of 0 tells the client to drop hadoop.auth. If the cookie is missing, get
        // returns null and this line fails.
        assertEquals(0, logout.getCookies().get("hadoop.auth").getMaxAge());
    }

    @Test
    void alertNotificationsAreReadFromTheTopicAndMarked() throws Exception {
        Resource broker = new Resource(ResourceType.BROKER, "broker-1");
        ObjectMapper mapper = new ObjectMapper();
        try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(Map.of("bootstrap.servers",
                CLUSTER.bootstrapServers()), new ByteArraySerializer(), new ByteArraySerializer())) {
            // Each send is awaited with get(), so the records are written in id order. The
            // assertions below treat ids and offsets as equal.
            for (long id = 0; id < 3; id++) {
                AlertNotificationContext alert = new AlertNotificationContext("payload-" + id, Map.of(), id, "alert",
                        List.of(1L), broker, List.of(broker), System.currentTimeMillis());
                producer.send(new ProducerRecord<>("__smm_alert_notifications", mapper.writeValueAsBytes(alert))).get();
                // Only alert 0 goes into AlertCache. That is why each entity endpoint reports
                // exactly 1 below.
                if (id == 0) {
                    ((SmmApplication) APP.getApplication()).injector.getInstance(AlertCache.class).addAlert(alert);
                }
            }
        }
        WebTarget notifications = api("alert/notifications");
        // After marking 0 and 2 read and then 0 unread again, only offset 2 stays marked.
        assertEquals(204, notifications.path("read").queryParam("offsets", 0, 2).request().put(Entity.json("")).getStatus());
        assertEquals(204, notifications.path("unread").queryParam("offsets", 0).request().put(Entity.json("")).getStatus());

        // Asking for 2 with startOffset -1 returns the newest two, 1 and 2. previousOffset 0
        // points at the page before them.
        AlertNotifications page = notifications.queryParam("limit", 2).queryParam("startOffset", -1).request()
                .get(AlertNotifications.class);
        assertEquals(List.of(1L, 2L), List.copyOf(page.notifications().keySet()));
        assertEquals(false, page.notifications().get(1L).isMarked());
        assertEquals(true, page.notifications().get(2L).isMarked());
        assertEquals(0L, page.previousOffset());

        assertEquals(1, notifications.path("entity/BROKER").request().get(Map.class).size());
        assertEquals(1, notifications.path("entity/BROKER/broker-1").request().get(List.class).size());
    }

    @Test
    void replicationIsNotConfigured() {
        assertEquals(false, api("replication-stats/is-configured").request().get(Boolean.class));
        // Once is-configured is false, the stats endpoints answer 503.
        assertEquals(503, api("replication-stats").request().get().getStatus());
        assertEquals(503, api("replication-stats/topics/t1").request().get().getStatus());
    }

    @Test
    void managementCachesAndLatencyProcessorStartWithTheProgram() {
        com.google.inject.Injector injector = ((SmmApplication) APP.getApplication()).injector;
        // The embedded cluster has exactly one broker.
        assertEquals(1, injector.getInstance(BrokerManagementService.class).allBrokers().size());
        // created before the caches' first load, by the notification query service
        assertTrue(injector.getInstance(TopicManagementService.class).allTopicNames().contains("__smm_alert_notifications"));
        // The latency store is static and filled when the processor starts with the program.
        assertNotNull(LatencyMetricsProcessor.getLatencyMetricsStore());
    }
}
