/*
 * Tests the HTTP notifier against a JDK HttpServer on a loopback port the OS picks, and checks
 * that the provider's validation accepts a good configuration and rejects a URL with no scheme.
 * The first test records each request to /alerts as method, Content-Type and body joined by
 * spaces, then splits that record into three parts and parses the body as JSON to check the fields
 * sent.
 */
package com.welridor.smm.notifier.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.common.errors.ConfigValidationException;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierContext;
import com.welridor.smm.kafka.notification.api.Resource;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class HttpNotifierTest {

    /**
     * One provider per test, since JUnit by default makes a new test-class instance for each test
     * method.
     */
    private final HttpNotifierProvider provider = new HttpNotifierProvider();

    @Test
    void postsTheNotificationAsJson() throws Exception {
        // Copy-on-write list because the handler runs on the server's thread while the test thread
        // reads it.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/alerts", exchange -> {
            // Parts are joined by single spaces, and split(" ", 3) later takes the first two
            // tokens and keeps the body whole, so the checks assume no space in the Content-Type
            // value.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of 2 matches the two bytes of "ok", and status 200 reports success to the
            // notifier.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            // Closing the exchange ends the response so the client's request can complete.
            exchange.close();
        });
        server.start();
        try {
            NotifierConfiguration configuration = new NotifierConfiguration(5L, HttpNotifierProvider.ID, "hook", null,
                    new HashMap<>(Map.of("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/alerts")));
            provider.validateNotifier(configuration);
            Notifier notifier = provider.createNotifier();
            notifier.init(new NotifierContext<>(configuration, provider.notifierConfigTemplate()));
            Resource topic = new Resource(ResourceType.TOPIC, "orders");
            AlertNotificationContext context = new AlertNotificationContext("lag > 100", Map.of("cluster.id", "prod"), 3L,
                    "consumer lag", List.of(5L), topic, List.of(topic), 1_700_000_000_000L);
            notifier.notify(context);
            notifier.close();

            assertEquals(1, requests.size());
            // The limit of 3 keeps any spaces inside the JSON body in the last part.
            String[] request = requests.get(0).split(" ", 3);
            assertEquals("POST", request[0]);
            assertTrue(request[1].startsWith("application/json"));
            JsonNode json = new ObjectMapper().readTree(request[2]);
            // The id sent must equal context.id(), so the notifier sends the context's own id.
            assertEquals(context.id(), json.get("id").asText());
            assertEquals("lag > 100", json.get("payload").asText());
            assertEquals("consumer lag", json.get("alertName").asText());
            // Headers arrive as a nested JSON object keyed by header name.
            assertEquals("prod", json.get("headers").get("cluster.id").asText());
            assertEquals("TOPIC", json.get("rootResource").get("type").asText());
            assertEquals("orders", json.get("rootResource").get("name").asText());
            // RAISED is expected though the test never sets a state.
            assertEquals("RAISED", json.get("state").asText());
        } finally {
            // stop(0) shuts down at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void validateAcceptsAGoodConfigAndRejectsABadUrl() {
        // Map.of is immutable, so validation may only read the configuration; the read timeout
        // here is an Integer.
        provider.validateNotifier(new NotifierConfiguration(1L, HttpNotifierProvider.ID, "hook", null,
                Map.of("URL", "https://alerts.example.com/hook", "ReadTimeoutInMilliSecs", 5000)));

        // A URL with no scheme must be rejected with ConfigValidationException.
        ConfigValidationException ex = assertThrows(ConfigValidationException.class, () -> provider.validateNotifier(
                new NotifierConfiguration(1L, HttpNotifierProvider.ID, "hook", null, Map.of("URL", "alerts.example.com/hook"))));
        // Only the message prefix naming the failing key is pinned, and the full message is shown
        // when the check fails.
        assertTrue(ex.getMessage().startsWith("Error while validating [key : URL]"), ex.getMessage());
    }
}
