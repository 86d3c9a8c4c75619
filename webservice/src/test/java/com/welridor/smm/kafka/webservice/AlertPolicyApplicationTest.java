/*
 * Exercises alert policies end to end through the running application. A static initializer starts
 * a one-broker embedded Kafka cluster, an SMTP server and a JDK HttpServer whose received mails
 * and posts go into blocking queues. Those queues are polled with timeouts. The tests call the
 * REST API over HTTP and reach services directly through the application's injector. They cover
 * policy CRUD, grammar validation, and an enabled policy raising, publishing, notifying and then
 * clearing an alert. The servers are stopped after all tests.
 */
package com.welridor.smm.kafka.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.processor.AlertCache;
import com.welridor.smm.kafka.notification.api.AlertNotifications;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.services.management.NotifierManagementService;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.kafka.streams.integration.utils.EmbeddedKafkaCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Alert policies through the running program: a real broker, the CM API stand-in for the metrics (cm-series.json),
 * an SMTP server and an http endpoint for the notifiers.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class AlertPolicyApplicationTest {
    static final EmbeddedKafkaCluster CLUSTER = new EmbeddedKafkaCluster(1);
    static final BlockingQueue<String> MAILS = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> POSTS = new LinkedBlockingQueue<>();
    /**
     * Port 0 asks for a free port; the mail notifier later reads it through getPortAllocated.
     */
    static final SMTPServer SMTP = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
            .messageHandler((context, from, to, data) -> MAILS.add(new String(data, StandardCharsets.UTF_8))).build();
    static final HttpServer HTTP;
    static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Static initializers run in textual order, so the servers start before APP is built. Any
        // failure becomes IllegalStateException and fails class initialization.
        try {
            CLUSTER.start();
            // The topic every policy in these tests targets by name.
            CLUSTER.createTopic("orders");
            SMTP.start();
            HTTP = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            HTTP.createContext("/alerts", exchange -> {
                POSTS.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends status 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            HTTP.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Both connectors use port 0 so runs get free ports. The bootstrap servers are passed as a
     * supplier, read when the extension applies the overrides. The last override is whatever
     * CmStandIn.port() returns.
     */
    static final DropwizardAppExtension<SmmConfiguration> APP = new DropwizardAppExtension<>(SmmApplication.class,
            "conf/smm.yaml",
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"),
            ConfigOverride.config("kafkaBootstrapServers", CLUSTER::bootstrapServers),
            CmStandIn.port());

    @AfterAll
    static void stopServers() throws Exception {
        // Only the servers started here are stopped; the application itself is stopped by the
        // Dropwizard extension.
        HTTP.stop(0);
        SMTP.stop();
        CLUSTER.stop();
    }

    private WebTarget api(String path) {
        // The base of every request: the admin API at the port the application actually bound.
        return APP.client().target("http://127.0.0.1:" + APP.getLocalPort() + "/api/v1/admin/" + path);
    }

    // a plain mapper: the program's own (with Kafka's Scala module on the class path) reads untyped JSON as Scala collections
    private static Map<?, ?> json(WebTarget target) {
        try {
            return MAPPER.readValue(target.request().get(String.class), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T instance(Class<T> type) {
        // Reads the package-private injector field of SmmApplication, so tests get the same
        // service instances the running application uses.
        return ((SmmApplication) APP.getApplication()).injector.getInstance(type);
    }

    private static Map<String, Object> policy(String policy, boolean enabled, Long... notifierIds) {
        // Map.of is immutable and caps at ten pairs, so it is copied into a HashMap that tests can
        // change with put.
        return new HashMap<>(Map.of("name", "orders in", "description", "bytes in", "enabled", enabled, "version", 1,
                "policy", policy, "executionIntervalInMillis", 1000, "executionDelayInMillis", 600000,
                "notifierIds", List.of(notifierIds)));
    }

    private Long httpNotifier() {
        // Creates an http notifier pointed at this test's /alerts context and returns its
        // generated id.
        return instance(NotifierManagementService.class).createNotifier(new NotifierConfiguration("http", "hook", null,
                new HashMap<>(Map.of("URL", "http://localhost:" + HTTP.getAddress().getPort() + "/alerts"))));
    }

    @Test
    void policiesAreAddedReadUpdatedEnabledDisabledAndDeleted() {
        Long notifierId = httpNotifier();
        // Created disabled so the policy is never run while its CRUD is checked.
        Map<String, Object> policy = policy("ALERT IF ( TOPIC (name=\"orders\") BYTES_IN_PER_SEC > 1000000 )", false, notifierId);
        Long id = api("alertPolicy").request().post(Entity.json(policy), Long.class);
        WebTarget byId = api("alertPolicy/" + id);
        Map<?, ?> stored = json(byId);
        assertEquals(policy.get("policy"), stored.get("policy"));
        assertEquals(false, stored.get("enabled"));
        // The plain mapper reads small JSON numbers as Integer, so the expected list holds
        // intValue() rather than the Long id.
        assertEquals(List.of(notifierId.intValue()), stored.get("notifierIds"));

        Map<?, ?> all = json(api("alertPolicy"));
        // Exactly one listed policy may carry this id; ids are read as Number and widened to long
        // before comparing.
        assertEquals(1, ((List<?>) all.get("alertPolicies")).stream().filter(p -> id.equals(((Number) ((Map<?, ?>) p).get("id")).longValue())).count());
        // policyHints is keyed by the id as a string; the first resource hint of this policy is
        // checked.
        Map<?, ?> hint = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((Map<?, ?>) all.get("policyHints")).get(id.toString())).get("resourceHints")).get(0);
        assertEquals("TOPIC", hint.get("resourceType"));
        assertEquals("RELATIONAL", ((Map<?, ?>) ((List<?>) hint.get("conditions")).get(0)).get("conditionType"));

        policy.put("description", "bytes in, updated");
        assertEquals(204, byId.request().put(Entity.json(policy)).getStatus());
        assertEquals("bytes in, updated", json(byId).get("description"));
        // The enable and disable endpoints take an empty JSON body and answer 204.
        assertEquals(204, byId.path("enable").request().put(Entity.json("")).getStatus());
        assertEquals(true, json(byId).get("enabled"));
        assertEquals(204, byId.path("disable").request().put(Entity.json("")).getStatus());
        assertEquals(false, json(byId).get("enabled"));

        assertEquals(204, byId.request().delete().getStatus());
        // After the delete, every endpoint addressing this id answers 404, including enable,
        // update and a second delete.
        assertEquals(404, byId.request().get().getStatus());
        assertEquals(404, byId.path("enable").request().put(Entity.json("")).getStatus());
        assertEquals(404, byId.request().put(Entity.json(policy)).getStatus());
        assertEquals(404, byId.request().delete().getStatus());
        // the policy's notifier mapping went with it
        instance(NotifierManagementService.class).deleteNotifier(notifierId);
    }

    @Test
    void policiesAreValidatedByTheGrammarAndTheRegistries() {
        Long notifierId = httpNotifier();
        // Each entry must be rejected with 400; the text passed to assertEquals names the policy
        // that failed.
        for (String invalid : List.of("ALERT IF ( TOPIC BYTES_IN_PER_SEC > )", "alert IF ( TOPIC BYTES_IN_PER_SEC > 1 )",
                "ALERT IF ( TOPIC (name='orders') BYTES_IN_PER_SEC > 1 )", "ALERT IF ( TOPIC NO_SUCH_ATTRIBUTE > 1 )",
                "ALERT IF ( TOPIC BYTES_IN_PER_SEC > true )", "ALERT IF ( BROKER IS_BROKER_DOWN = true )",
                "ALERT IF ( TOPIC BYTES_IN_PER_SEC > 1 WITH ANY CLUSTER_REPLICATION REPLICATION_STATUS = ACTIVE )")) {
            Response response = api("alertPolicy").request().post(Entity.json(policy(invalid, false, notifierId)));
            assertEquals(400, response.getStatus(), invalid);
        }
        // A larger valid policy combining a name pattern, AND, and a WITH ANY consumer clause must
        // be accepted with 200.
        Response valid = api("alertPolicy").request().post(Entity.json(policy(
                "ALERT IF ( ALL TOPIC (name=\"o.*\") BYTES_IN_PER_SEC > 1.5 AND UNDER_REPLICATED_PARTITIONS_COUNT >= 1 "
                        + "WITH ANY CONSUMER CONSUMER_GROUP_LAG > 10 )", false, notifierId)));
        assertEquals(200, valid.getStatus());

        Map<?, ?> automata = json(api("alertPolicy/automata/1"));
        assertEquals(1, automata.get("version"));
        Map<?, ?> transitions = (Map<?, ?>) ((Map<?, ?>) automata.get("policyAutomata")).get("transitionMap");
        // The transition map's keys must mention the attribute used in the policy; the key set is
        // printed on failure.
        assertTrue(transitions.keySet().stream().anyMatch(key -> key.toString().contains("BYTES_IN_PER_SEC")), transitions.keySet().toString());
        assertNotNull(automata.get("resourceRelationshipGraph"));
    }

    @Test
    void anEnabledPolicyRaisesAnAlertThatIsPublishedNotifiedAndShown() throws Exception {
        Long httpId = httpNotifier();
        Long mailId = instance(NotifierManagementService.class).createNotifier(new NotifierConfiguration("email", "mail", null,
                new HashMap<>(Map.of("to", "ops@example.com", "username", "smm", "password", "secret", "host", "127.0.0.1",
                        "port", SMTP.getPortAllocated()))));
        // Enabled with threshold 4500, while the reported BYTES_IN_PER_SEC for orders is 5000.0
        // (checked below), so the first run fires.
        Long id = api("alertPolicy").request().post(Entity.json(policy(
                "ALERT IF ( TOPIC (name=\"orders\") BYTES_IN_PER_SEC > 4500 )", true, httpId, mailId)), Long.class);

        // Waits up to 60 s for the http notifier; its body must carry this policy's id.
        String posted = POSTS.poll(60, TimeUnit.SECONDS);
        assertNotNull(posted, "no http notification");
        assertTrue(posted.contains("\"alertPolicyId\":" + id), posted);
        String mail = MAILS.poll(30, TimeUnit.SECONDS);
        assertNotNull(mail, "no mail");
        assertTrue(mail.contains("Alert with name: 'orders in'"), mail);

        // A groupless consumer with Long keys assigned to partition 0 reads the alerts topic from
        // its start.
        try (KafkaConsumer<Long, byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", CLUSTER.bootstrapServers()),
                new LongDeserializer(), new ByteArrayDeserializer())) {
            TopicPartition alerts = new TopicPartition("__smm_alert_notifications", 0);
            consumer.assign(List.of(alerts));
            consumer.seekToBeginning(List.of(alerts));
            List<ConsumerRecord<Long, byte[]>> records = consumer.poll(Duration.ofSeconds(10)).records(alerts);
            // Every record's key is this policy's id, and the first record's value records the
            // measured 5000.0.
            assertEquals(List.of(id), records.stream().map(ConsumerRecord::key).distinct().toList());
            assertTrue(new String(records.get(0).value(), StandardCharsets.UTF_8).contains("BYTES_IN_PER_SEC = 5000.0"));
        }
        List<?> shown = MAPPER.readValue(api("alert/notifications/entity/TOPIC/orders").request().get(String.class), List.class);
        assertEquals(id.intValue(), ((Map<?, ?>) shown.get(0)).get("alertPolicyId"));
        assertEquals(1, instance(AlertCache.class).getAlerts(ResourceType.TOPIC).size());
        // Reads a page of at most 10 notifications from startOffset -1 as the typed
        // AlertNotifications.
        AlertNotifications page = api("alert/notifications").queryParam("limit", 10).queryParam("startOffset", -1).request()
                .get(AlertNotifications.class);
        assertTrue(page.notifications().values().stream().anyMatch(n -> id.equals(n.getNotificationContext().alertPolicyId())));

        // once the condition no longer holds, the next run clears the alert
        Map<String, Object> higher = policy("ALERT IF ( TOPIC (name=\"orders\") BYTES_IN_PER_SEC > 6000 )", true, httpId, mailId);
        // Raising the threshold to 6000 makes 5000.0 > 6000 false, so the next run should clear
        // the alert.
        assertEquals(204, api("alertPolicy/" + id).request().put(Entity.json(higher)).getStatus());
        // Polls up to 100 times at 100 ms, about 10 s, until the cache no longer holds this
        // policy's alert.
        for (int i = 0; i < 100 && instance(AlertCache.class).isExists(id); i++) {
            Thread.sleep(100);
        }
        assertTrue(instance(AlertCache.class).getAlerts(ResourceType.TOPIC).isEmpty());
        // Disabling stops this policy from running during the other tests.
        assertEquals(204, api("alertPolicy/" + id + "/disable").request().put(Entity.json("")).getStatus());
    }
}
