/*
 * A local HttpServer on an ephemeral port stands in for the alert endpoint. It queues the arrival
 * time and alertPolicyId of every request to /alerts. The test drives NotifierManagementService,
 * built with the HTTP notifier provider and in-memory storage, through the whole notifier
 * lifecycle. It creates a rate-limited notifier and checks delivery and rate-limit timing, then
 * updates it and closes the service. It then checks that a new service over the same storage
 * reloads the notifier. Last, it checks that a notifier mapped to an alert policy cannot be
 * deleted until the mapping is removed. The server is started before and stopped after each test.
 */
package com.welridor.smm.kafka.services.management;

import com.sun.net.httpserver.HttpServer;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierProvidersConfig;
import com.welridor.smm.kafka.notification.api.RateLimiterConfig;
import com.welridor.smm.kafka.notification.api.Resource;
import com.welridor.smm.kafka.services.core.AlertPolicyNotifierMappingStorable;
import com.welridor.smm.storage.StorageManager;
import com.welridor.smm.storage.impl.memory.InMemoryStorageManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NotifierManagementServiceTest {

    /**
     * Each element holds the System.nanoTime() at arrival and the alertPolicyId. The blocking
     * queue lets the test thread poll with a timeout while the server's thread adds.
     */
    private final BlockingQueue<long[]> received = new LinkedBlockingQueue<>();
    private HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        // the target of the http notifier: records when each alert arrives and its alert policy id
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler takes every request under /alerts, whatever its method.
        server.createContext("/alerts", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The regex swaps the whole body for the digits after "alertPolicyId":, so
            // {"alertPolicyId":3,"x":1} becomes "3". A body without that pattern stays unparsed,
            // and parseLong throws inside the handler.
            received.add(new long[]{System.nanoTime(), Long.parseLong(body.replaceAll(".*\"alertPolicyId\":(\\d+).*", "$1"))});
            byte[] response = "ok".getBytes(StandardCharsets.UTF_8);
            // The exact length goes in the headers before the body is written; close() then ends
            // the exchange.
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // Stops at once without waiting for exchanges still running.
        server.stop(0);
    }

    @Test
    void notifiersAreManagedInStorageAndNotifiedThroughTheirPlugin() throws Exception {
        // The same storage is given to the restarted service later, so stored notifiers carry
        // over.
        StorageManager storageManager = new InMemoryStorageManager();
        NotifierProvidersConfig providersConfig =
                new NotifierProvidersConfig(List.of("com.welridor.smm.notifier.http.HttpNotifierProvider"), 2);
        NotifierManagementService service = new NotifierManagementService(providersConfig, storageManager);
        // Checks that the listed provider registered the "http" notifier template.
        assertTrue(service.notifierConfigTemplateFields().notifierConfigTemplates().containsKey("http"));

        // The server was bound to port 0, so the real port is read from its address.
        String url = "http://localhost:" + server.getAddress().getPort() + "/alerts";
        // The config has no id yet, and its field map is a mutable HashMap. The rate limiter
        // allows 2 notifications per second.
        NotifierConfiguration config = new NotifierConfiguration("http", "ops", "ops hook", new HashMap<>(Map.of("URL", url)),
                                                                 new RateLimiterConfig(2, RateLimiterConfig.Duration.SECOND));
        Long id = service.createNotifier(config);
        assertNotNull(id);
        // The stored config equals the input with the returned id attached.
        assertEquals(List.of(NotifierConfiguration.with(id, config)), List.copyOf(service.allNotifierConfigs()));

        service.notify(alert(0L, id));
        // poll returns null after ten seconds without a request, and indexing null then fails the
        // test.
        assertEquals(0L, received.poll(10, TimeUnit.SECONDS)[1]);

        // 2 a second, after a burst of at most 3: the fifth alert comes a second or more after the first is sent
        long start = System.nanoTime();
        // All five alerts are sent back to back, so only the rate limiter spaces their deliveries.
        for (long alertPolicyId = 1; alertPolicyId <= 5; alertPolicyId++) {
            service.notify(alert(alertPolicyId, id));
        }
        // A set checks that all five arrived, whatever their order.
        Set<Long> alertPolicyIds = new HashSet<>();
        long last = 0;
        for (int i = 0; i < 5; i++) {
            long[] alert = received.poll(10, TimeUnit.SECONDS);
            alertPolicyIds.add(alert[1]);
            // After the loop, last holds the arrival time of the fifth alert received.
            last = alert[0];
        }
        assertEquals(Set.of(1L, 2L, 3L, 4L, 5L), alertPolicyIds);
        // 950 rather than 1000 ms leaves 50 ms of slack between the test's clock readings and the
        // server's.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(last - start) >= 950);

        // This constructor takes the id and no rate limiter; only the name changes, from "ops" to
        // "ops2".
        NotifierConfiguration updated = new NotifierConfiguration(id, "http", "ops2", "ops hook", new HashMap<>(Map.of("URL", url)));
        service.updateNotifier(updated);
        // The first service is closed before the second one reads the same storage.
        service.close();

        // a restarted service loads the stored notifiers
        NotifierManagementService restarted = new NotifierManagementService(providersConfig, storageManager);
        // The reloaded config equals the updated one, so the update reached storage.
        assertEquals(updated, restarted.getNotifierConfig(id));
        restarted.notify(alert(6L, id));
        assertEquals(6L, received.poll(10, TimeUnit.SECONDS)[1]);

        // a notifier used by an alert policy stays
        storageManager.add(new AlertPolicyNotifierMappingStorable(7L, id));
        // Mapping 7 → id makes the delete fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> restarted.deleteNotifier(id));
        // The mapping is removed through its storable key, which frees the notifier for deletion.
        storageManager.remove(new AlertPolicyNotifierMappingStorable(7L, id).getStorableKey());
        restarted.deleteNotifier(id);
        assertTrue(restarted.allNotifierConfigs().isEmpty());
        // The delete also emptied the "notifier" namespace of the shared storage, not just the
        // service's own list.
        assertTrue(storageManager.list("notifier").isEmpty());
        restarted.close();
    }

    /**
     * Builds an alert for topic "orders" sent only to notifierId. The server reads back only
     * alertPolicyId.
     */
    private static AlertNotificationContext alert(Long alertPolicyId, Long notifierId) {
        Resource resource = new Resource(ResourceType.TOPIC, "orders");
        return new AlertNotificationContext("payload", Collections.emptyMap(), alertPolicyId, "alert",
                                            List.of(notifierId), resource, List.of(resource), System.currentTimeMillis());
    }
}
