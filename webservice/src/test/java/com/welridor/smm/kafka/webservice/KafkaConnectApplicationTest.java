/*
 * Checks the program's Kafka Connect REST endpoints against a real Connect worker that sits on an
 * embedded one-broker cluster. The cluster, the worker and both Dropwizard apps are static, so
 * every test shares them. Each test that creates a connector waits at its end until the worker
 * lists no connectors, so the next test starts clean. APP points the program at the worker's port.
 * NOT_CONFIGURED loads the same YAML with the kafkaConnectConfig key removed, along with every
 * indented line after it.
 */
package com.welridor.smm.kafka.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welridor.smm.stubs.connect.ConnectWorkerLauncher;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.kafka.streams.integration.utils.EmbeddedKafkaCluster;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The Kafka Connect endpoints of the running program against a real Connect worker (the one the README starts).
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class KafkaConnectApplicationTest {
    /**
     * Plugin class of the file sink connector, used to find its template and to submit it.
     */
    static final String SINK = "org.apache.kafka.connect.file.FileStreamSinkConnector";
    static final String NIFI_SINK = "org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector";
    /**
     * Only one broker, so the topics the connectors use have a replication factor of 1 at most.
     */
    static final EmbeddedKafkaCluster CLUSTER = new EmbeddedKafkaCluster(1);
    static final ConnectWorkerLauncher WORKER;
    static final int WORKER_PORT;

    static {
        // Binding port 0 lets the OS choose a free port. The socket is closed before the worker
        // starts, so the worker can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            // The cluster must be running before bootstrapServers() is read for the worker.
            CLUSTER.start();
            WORKER_PORT = socket.getLocalPort();
            socket.close();
            // The worker gets the brokers and the port chosen above, and APP is pointed at that
            // same port through kafkaConnectConfig.port.
            WORKER = new ConnectWorkerLauncher(CLUSTER.bootstrapServers(), WORKER_PORT);
            WORKER.start();
        } catch (Exception e) {
            // A failed start is wrapped so that the class fails to initialise rather than running
            // tests with no backends.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Port 0 for both connectors lets Dropwizard pick free ports, and APP.getLocalPort() reports
     * the real one. The bootstrap-servers override is a supplier, so it is read when the app
     * starts. The sample and flow paths are relative to the working directory.
     */
    static final DropwizardAppExtension<SmmConfiguration> APP = new DropwizardAppExtension<>(SmmApplication.class,
            "conf/smm.yaml",
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"),
            ConfigOverride.config("kafkaBootstrapServers", CLUSTER::bootstrapServers),
            CmStandIn.port(),
            ConfigOverride.config("kafkaConnectConfig.port", String.valueOf(WORKER_PORT)),
            ConfigOverride.config("kafkaConnectConfig.properties.samplePluginConfigsPath", "conf/connect-samples"),
            ConfigOverride.config("nifiFlowsPath", "conf/nifi-flows"));

    /** conf/smm.yaml without its kafkaConnectConfig block. */
    static final DropwizardAppExtension<SmmConfiguration> NOT_CONFIGURED = new DropwizardAppExtension<>(SmmApplication.class,
            "conf/smm.yaml",
            path -> new ByteArrayInputStream(Files.readString(Path.of(path)).replaceAll("(?m)^kafkaConnectConfig:\\n( .*\\n)*", "")
                    .getBytes(StandardCharsets.UTF_8)),
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"),
            ConfigOverride.config("kafkaBootstrapServers", CLUSTER::bootstrapServers),
            CmStandIn.port());

    /**
     * The worker is closed first, while the brokers it was given are still up. The cluster is
     * stopped after it.
     */
    @AfterAll
    static void stop() {
        WORKER.close();
        CLUSTER.stop();
    }

    /**
     * Shortcut for the configured app. Only notConfiguredAnswersOnlyIsConfigured uses the
     * two-argument form with NOT_CONFIGURED.
     */
    private static WebTarget api(String path) {
        return api(APP, path);
    }

    /**
     * Builds a URL under /api/v1/admin/kafka-connect/ on the app's real port, so
     * "connectors/lines" becomes /api/v1/admin/kafka-connect/connectors/lines.
     */
    private static WebTarget api(DropwizardAppExtension<?> app, String path) {
        return app.client().target("http://127.0.0.1:" + app.getLocalPort() + "/api/v1/admin/kafka-connect/" + path);
    }

    /**
     * Without a kafkaConnectConfig block, is-configured still answers false, and the other
     * endpoints answer 503.
     */
    @Test
    void notConfiguredAnswersOnlyIsConfigured() {
        assertEquals(false, api(NOT_CONFIGURED, "is-configured").request().get(Boolean.class));
        assertEquals(503, api(NOT_CONFIGURED, "connectors").request().get().getStatus());
        assertEquals(503, api(NOT_CONFIGURED, "connector-templates/config/sample").request().get().getStatus());
    }

    @Test
    void connectorFromTemplateRunsOnTheWorker() throws Exception {
        // The sample that comes back is a template. Its secret.properties is an empty string and
        // is removed, and a writable temp file and tasks.max of 1 are filled in before the
        // connector is submitted.
        assertEquals(true, api("is-configured").request().get(Boolean.class));
        List<?> templates = json(api("connector-templates").request().get(String.class), List.class);
        assertTrue(templates.stream().anyMatch(t -> SINK.equals(((Map<?, ?>) t).get("connectorPluginClass"))), templates.toString());

        String sample = api("connector-templates/config/sample").queryParam("connectorPluginClass", SINK).request().get(String.class);
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) json(sample, Map.class).get("config");
        assertEquals("", config.remove("secret.properties"));
        config.put("file", Files.createTempFile("sink", ".txt").toString());
        config.put("tasks.max", 1);

        // validate-detailed returns, for each key, the worker's error messages. With tasks.max of
        // -1, the entry for tasks.max holds just the one error shown.
        Map<?, ?> validation = json(api("connector-templates/config/validate-detailed").request()
                .put(Entity.json(Map.of("connectorConfig", Map.of("connector.class", SINK, "topics", "lines", "tasks.max", -1))), String.class), Map.class);
        assertEquals(Map.of("errors", List.of("Invalid value -1 for configuration tasks.max: Value must be at least 1")),
                ((Map<?, ?>) validation.get("validations")).get("tasks.max"));

        // PUT on connectors/<name> creates the connector and answers 204. The connector then has
        // to reach RUNNING on the worker within waitForCondition's default timeout.
        assertEquals(204, api("connectors/lines").request().put(Entity.json(config)).getStatus());
        TestUtils.waitForCondition(() -> "RUNNING".equals(connector("lines").get("state")), "connector running");
        // Checks the permission flags reported for the new connector under its name.
        assertEquals(Map.of("editable", true, "deletable", true, "manageable", true),
                ((Map<?, ?>) json(api("connector-permissions").request().get(String.class), Map.class).get("permissions")).get("lines"));

        // Deleting is asynchronous on the worker, so the test polls until the list is empty.
        assertEquals(204, api("connectors/lines").request().delete().getStatus());
        TestUtils.waitForCondition(() -> connectors().isEmpty(), "connector deleted");
    }

    @Test
    @SuppressWarnings("unchecked")
    void connectorFromNiFiFlowRunsOnTheNiFiStandIn() throws Exception {
        // Flow templates come from conf/nifi-flows and list the flow's name and version along with
        // the plugin class and type.
        List<?> templates = json(api("connector-templates").request().get(String.class), List.class);
        assertTrue(templates.contains(Map.of("name", "Log Lines", "connectorPluginClass", NIFI_SINK, "type", "sink", "version", "1")),
                templates.toString());
        // Only the flow's name and version, to show that enhance fills in the rest.
        Map<String, Object> flow = Map.of("meta.smm.predefined.flow.name", "Log Lines", "meta.smm.predefined.flow.version", "1");
        // The sample for a flow is chosen by plugin class plus name and version. It carries the
        // flow's input port, topic and parameter defaults.
        Map<String, Object> config = (Map<String, Object>) json(api("connector-templates/config/sample").queryParam("connectorPluginClass", NIFI_SINK)
                .queryParam("name", "Log Lines").queryParam("version", "1").request().get(String.class), Map.class).get("config");
        assertEquals(List.of("In", "log-lines", "info", "Log Lines"), List.of(config.get("input.port"), config.get("topics"),
                config.get("parameter.Log Lines:log.level"), config.get("meta.smm.predefined.flow.name")));
        // enhance turns a config naming only the flow into one that carries the input.port found
        // in that flow.
        Map<?, ?> enhanced = json(api("connector-templates/config/enhance").queryParam("connectorPluginClass", NIFI_SINK).request()
                .post(Entity.json(Map.of("name", "x", "config", flow)), String.class), Map.class);
        assertEquals("In", ((Map<?, ?>) enhanced.get("config")).get("input.port"));

        // The empty secret.properties is dropped before submitting, as with the file sink.
        config.remove("secret.properties");
        assertEquals(204, api("connectors/log-lines").request().put(Entity.json(config)).getStatus());
        // The connector's state alone is not enough here: task "0" must also be RUNNING.
        // connector() returns an empty map until the connector appears, so these lookups give null
        // and the test keeps polling.
        TestUtils.waitForCondition(() -> "RUNNING".equals(connector("log-lines").get("state"))
                && "RUNNING".equals(((Map<?, ?>) ((Map<?, ?>) connector("log-lines").get("tasks")).get("0")).get("state")), "flow connector running");
        // Read through the program, the config shows the flow's name and version but no
        // flow.snapshot key.
        Map<?, ?> shown = (Map<?, ?>) connector("log-lines").get("config");
        assertEquals(List.of("Log Lines", "1", false), List.of(shown.get("meta.smm.predefined.flow.name"),
                shown.get("meta.smm.predefined.flow.version"), shown.containsKey("flow.snapshot")));
        // Read straight from the worker's REST API, bypassing the program. There, flow.snapshot
        // holds the "flow" node of the flow file, so the program added it when it submitted the
        // connector.
        Map<?, ?> onWorker = json(APP.client().target(WORKER.restUrl().resolve("connectors/log-lines/config")).request().get(String.class), Map.class);
        assertEquals(APP.getObjectMapper().readTree(new File("conf/nifi-flows/log-lines.json")).get("flow"),
                APP.getObjectMapper().readTree((String) onWorker.get("flow.snapshot")));

        // A predefined flow's config that also carries its own flow.snapshot is refused with 400
        // and the message below, and no connector "other" is created.
        config.put("flow.snapshot", "{}");
        Response refused = api("connectors/other").request().put(Entity.json(config));
        assertEquals(400, refused.getStatus());
        assertEquals(Map.of("responseMessage", "The flow.snapshot field should not be present in the configs for predefined flows."),
                json(refused.readEntity(String.class), Map.class));

        // Removes the connector so the shared worker has no connectors left for the other tests.
        assertEquals(204, api("connectors/log-lines").request().delete().getStatus());
        TestUtils.waitForCondition(() -> connectors().isEmpty(), "connector deleted");
    }

    /** Read with the program's mapper: the test client's reads untyped JSON objects as Scala maps. */
    private static <T> T json(String body, Class<T> type) throws IOException {
        return APP.getObjectMapper().readValue(body, type);
    }

    /**
     * The "connectors" field of the listing maps each connector name to its details, such as
     * state, tasks and config.
     */
    private Map<?, ?> connectors() throws IOException {
        return (Map<?, ?>) json(api("connectors").request().get(String.class), Map.class).get("connectors");
    }

    /**
     * Returns an empty map rather than null when the name is not listed, so callers can look up
     * "state" while the connector is still being created or deleted.
     */
    private Map<?, ?> connector(String name) throws IOException {
        Map<?, ?> connector = (Map<?, ?>) connectors().get(name);
        return connector == null ? Map.of() : connector;
    }
}
